package ordering;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/**
 * Natural order uses the <code>compareTo</code> method of the values
 * to compare.
 * <p>
 * No argument may be null.
 *
 */
final class NaturalOrdering
        implements Comparator<Comparable<Object>>
{
    /**
     * Instance of NaturalOrdering as public static final member instance.
     */
    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    /**
     * Private constructor; the single instance is INSTANCE.
     */
    private NaturalOrdering()
    {
    }

    /**
     * Method compare compares the left and right objects.
     * Both arguments are checked for null.
     */
    @Override
    public int compare
            (Comparable<Object> left, Comparable<Object> right)
    {
        Intrinsics.checkNotNullParameter(left, "a");
        Intrinsics.checkNotNullParameter(right, "b");

        // The sign follows left.compareTo(right); ReverseOrdering swaps the operands to give the
        // opposite order.
        return left.compareTo(right);
    }
    /**
     * Method reversed() returns the reverse comparator.
     */
    @Override
    public final Comparator<Comparable<Object>> reversed()
    {
        // Returns the shared reverse singleton instead of a wrapper, so reversed().reversed()
        // gives INSTANCE back.
        return (Comparator) ReverseOrdering.INSTANCE;
    }
}
