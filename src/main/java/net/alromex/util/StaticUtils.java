/*
 * Static helpers: linear interpolation over two points or over sorted sample lists, a clipped
 * variant, null-tolerant equality and ordering, generic and primitive range functions, float
 * formatting, and date strings in the JVM's default time zone. The date format and random
 * generator are shared across threads; the format is guarded by synchronizing on it.
 */
package net.alromex.util;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Assorted static helpers for dates, interpolation, clamping and
 * null-safe comparison.
 */
public class StaticUtils {

    private static final Random random = new SecureRandom();
    
    /**
     * SimpleDateFormat is not thread-safe, so getDateString locks on this instance.
     */
    private static DateFormat dateFormat =
        new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    /**
     * Returns a shared cryptographically strong random generator.
     */
    
    public static Random getSecureRandom() {
        return random;
    }
    
    public static double interpolate (double x0, double x1, double y0, double y1, double x) {
        // With x0=0, x1=10, y0=0, y1=100 and x=2.5, this gives 0 + (-2.5)(100)/(-10) = 25. x
        // outside [x0, x1] extrapolates.
        return y0 + (x0 - x) * (y1 - y0) / (x0 - x1);
    }
    
    /** 
     * Detects if x is between x0 and x1 and if so performs the same linear
     * interpolation that {@link #interpolate(double, double, double, double, double)}
     * does. If not, returns either y0 or y1, depending on what x is closest to. 
     */
    public static double interpolateClipped (double x0, double x1, double y0, double y1, double x) {
        // The XOR is true when x lies between the bounds in either order. Otherwise the second
        // test picks a side: for x0=0 and x1=10, x=-5 gives y0 and x=15 gives y1, and the
        // descending bounds x0=10 and x1=0 with x=15 give y0.
        if ((x < x0) ^ (x < x1))
            return interpolate (x0, x1, y0, y1, x);
        else
            return (((x < x0) ^ (x0 < x1)) ? y1 : y0);
    }
    
    public static <T> T interpolate (Merger merger, double x0, double x1, T y0, T y1, double x) {
        // The fraction is 0 at x0 and 1 at x1. It is not clamped, so values of x outside the
        // bounds pass fractions outside 0..1 to the merger.
        return merger.merge (y0, y1, (x - x0) / (x1 - x0));
    }
    
    public static <T> T interpolate (Merger merger, List<Double> xs, List<T> ys, double x) {
        // xs must be sorted ascending and line up with ys. With xs=[0,10] and x=4, binarySearch
        // returns -2, so index becomes 1 and the values at 0 and 1 are merged. x below or above
        // the range returns the first or last y.
        int index = Collections.binarySearch (xs, x);
        if (index >= 0) return ys.get (index);
        index = -1 - index;
        if (index == 0) return ys.get (0);
        if (index == xs.size()) return ys.get (ys.size() - 1);
        return interpolate (merger, xs.get (index-1), xs.get (index), ys.get (index-1), ys.get (index), x);
    }
    
    public static double interpolate (List<Double> xs, List<Double> ys, double x) {
        int index = Collections.binarySearch (xs, x);
        if (index >= 0) return ys.get (index);
        index = -1 - index;
        if (index == 0) return ys.get (0);
        if (index == xs.size()) return ys.get (ys.size() - 1);
        return interpolate (xs.get (index-1), xs.get (index), ys.get (index-1), ys.get (index), x);
    }
    
    public static String formatFloat (float [] array, String format) {
        StringBuilder sb = new StringBuilder();
        for (float v : array)
            sb.append (String.format (Locale.ENGLISH, format, v));
        return sb.toString();
    }
    
    /**
     * Two nulls count as equal; otherwise equals decides.
     */
    public static boolean equalNulls (Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (a != null && b == null) return false;
        return a.equals (b);
    }

    /**
     * sort decides where nulls go: with sort=1 a null compares greater, so it sorts after non-null
     * values; with -1 it sorts before them.
     */
    public static <T extends Comparable<T>> int compareNulls (T a, T b, int sort) {
        if (a == null && b == null) return 0;
        if (a == null && b != null) return sort;
        if (a != null && b == null) return -1 * sort;
        return a.compareTo (b);
    }

    public static <T extends Comparable<T>> T range (T min, T value, T max) {
        // If min exceeds max, min is returned.
        if (min.compareTo (value) > 0) return min;
        if (value.compareTo (max) > 0) return max;
        return value;
    }

    public static String getDateString() {
        return getDateString (new Date());
    }
    
    public static String getDateString (Date date) {
        // Locks the shared format for the duration of one call.
        synchronized (dateFormat) {
            return dateFormat.format (date);
        }
    }
    
    /**
     * Returns value when it exceeds v1, otherwise the smaller of v1 and v2: (5,3,8) gives 5,
     * (1,3,8) gives 3, (1,9,8) gives 8.
     */
    public static double range (double value, double v1, double v2) {
        return (v1 < value) ? value : (v1 > v2) ? v2 : v1;
    }

    /**
     * Same rule as the double version.
     */
    public static float range (float value, float v1, float v2) {
        return (v1 < value) ? value : (v1 > v2) ? v2 : v1;
    }

    public static int range (int value, int v1, int v2) {
        return (v1 < value) ? value : (v1 > v2) ? v2 : v1;
    }

    /**
     * Combines two values by a fraction measured from min toward max; interpolate passes 0 at x0
     * and 1 at x1.
     */
    public static interface Merger {
        public <T> T merge (T min, T max, double fraction);
    }
    
}
