package ordering;

import java.util.Comparator;

/**
 * <code>Ordering</code> gives static access to natural ordering of
 * comparable objects and to the minimum and maximum of float values.
 *
 */
public final class Ordering extends OrderingBase
{
    /**
     * Static Method naturalCompare compares the left and right comparable objects to define their order.
     */
    public static <T extends Comparable<?>> int naturalCompare
            (T left, T right)
    {
        return
                OrderingImpl.naturalCompare(left, right);
    }
    /**
     * Static Method naturalOrder return a comparator that uses the natural order of the Comparable objects.
     */
    public static <T extends Comparable<?>> Comparator<T> naturalOrder()
    {
        // Both comparison methods only forward to OrderingImpl, so its ordering rules apply here
        // unchanged.
        return OrderingImpl.naturalOrder();
    }
    /**
     * Static method maxOf returns the greatest of the given float values.
     */
    public static float maxOf(float initial, float... other)
    {
        // At least one value is required; with no extra values initial is returned as is, e.g.
        // maxOf(3f) is 3f.
        return FloatOrdering.maxOf(initial, other);
    }
    /**
     * Static method minOf returns the smallest of the given float values.
     */
    public static float minOf(float initial, float... other)
    {
        // Same rule as maxOf: minOf(3f) is 3f.
        return FloatOrdering.minOf(initial, other);
    }
}
