/*
 * Provides a null-first natural comparison and a generic view of the shared NaturalOrdering
 * comparator.
 */
package ordering;

import java.util.Comparator;

/**
 * Natural comparison of comparable values, the first part of {@link Ordering}.
 */
class OrderingImpl
{
    /**
     * Compares two values by their natural order; null comes before any value.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<?>> int naturalCompare(T left, T right)
    {
        // The same reference, including both null, is equal; otherwise null sorts first, e.g.
        // (null, 3) gives -1.
        if (left == right) return 0;
        if (left == null) return -1;
        if (right == null) return 1;
        return ((Comparable<Object>) left).compareTo(right);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Comparable<?>> Comparator<T> naturalOrder()
    {
        // The raw cast reuses one comparator instance for every element type.
        return (Comparator) NaturalOrdering.INSTANCE;
    }
}
