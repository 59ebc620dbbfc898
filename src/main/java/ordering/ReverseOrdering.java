package ordering;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/**
 * This ordering comparator is the reverse of the natural order of the elements.
 * <p>
 * No argument may be null.
 *
 */
final class ReverseOrdering
        implements Comparator<Comparable<Object>>
{
    /**
     * Single shared instance; NaturalOrdering.reversed returns it.
     */
    public static final ReverseOrdering INSTANCE = new ReverseOrdering();
    /**
     * constructs a ReverseOrdering 
     */
    private ReverseOrdering()
    {
    }
    /**
     * Method compare compares the right and left objects.
     */
    @Override
    public int compare
            (Comparable<Object> left, Comparable<Object> right)
    {
        Intrinsics.checkNotNullParameter(left, "a");
        Intrinsics.checkNotNullParameter(right, "b");
        // The operands are swapped, so for a compareTo that keeps its contract the sign is
        // opposite to natural order, e.g. 1 against 2 gives a positive result.
        return right.compareTo(left);
    }
    /**
     * Method reversed() returns the reverse comparator.
     */
    @Override
    public final Comparator<Comparable<Object>> reversed()
    {
        // The two singletons reverse into each other.
        return (Comparator) NaturalOrdering.INSTANCE;
    }
}
