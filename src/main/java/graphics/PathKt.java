/*
 * Factory returning a new AndroidPath through its default-argument constructor.
 */
package graphics;

public final class PathKt {
    public static final DrawPath createPath() {
        return new AndroidPath(null, 1, null);
    }
}
