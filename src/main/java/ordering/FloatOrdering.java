package ordering;

import kotlin.jvm.internal.Intrinsics;

/**
 * Minimum and maximum of float values.
 *
 */
class FloatOrdering extends OrderingImpl
{
    /**
     * Static method maxOf compares and returns the maximum of all Float values
     * 
     * @return float
     */
    public static float maxOf(float initial, float... other)
    {
        Intrinsics.checkNotNullParameter(other, "other");
        float result = initial;
        for (float c : other)
        {
            // Math.max yields NaN if either value is NaN and ranks 0.0f above -0.0f, so one NaN
            // anywhere makes the result NaN.
            result = Math.max(result, c);
        }
        return result;
    }
    /**
     * Static method minOf compares and returns the minimum of all Float values
     * 
     * @return float
     */
    public static float minOf(float initial, float... other)
    {
        Intrinsics.checkNotNullParameter(other, "other");
        float result = initial;
        for (float c : other)
        {
            // Math.min likewise passes NaN through and ranks -0.0f below 0.0f.
            result = Math.min(result, c);
        }
        return result;
    }
}
