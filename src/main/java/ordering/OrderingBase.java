package ordering;

/**
 * Joins the parts of {@link Ordering}: natural comparison and float minimum and maximum.
 */
class OrderingBase extends FloatOrdering
{
}
