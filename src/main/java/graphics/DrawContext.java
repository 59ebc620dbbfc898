/*
 * Drawing operations against a target surface, with static helpers in DefaultImpls for a default
 * argument and the rectangle overload.
 */
package graphics;

import geometry.Rect;
import kotlin.jvm.internal.Intrinsics;

public interface DrawContext {
    void clipPath(DrawPath path, int clipOp);

    void disableZOrder();

    void drawRect(float left, float top, float right, float bottom, DrawPaint paint);

    void drawRectBounds(Rect rect, DrawPaint paint);

    void enableZOrder();

    void restore();

    void save();

    void translate(float left, float top);

    public static final class DefaultImpls {
        /**
         * Bit 2 of mask marks clipOp as omitted, in which case the intersect code is used; a
         * non-null obj means a super call with defaults, which is rejected.
         */
        public static void clipPath$default(DrawContext drawContext, DrawPath drawPath, int clipOp, int mask, Object obj) {
            if (obj == null) {
                if ((mask & 2) != 0) {
                    clipOp = StrokeCapKt.Companion.getIntersect();
                }
                drawContext.clipPath(drawPath, clipOp);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: clipPath-mtrdD-E");
        }

        /**
         * Unpacks a geometry Rect into its four edges and calls the float drawRect of the same
         * context.
         */
        public static void drawRect(DrawContext drawContext, Rect rect, DrawPaint paint) {
            Intrinsics.checkNotNullParameter(drawContext, "this");
            Intrinsics.checkNotNullParameter(rect, "rect");
            Intrinsics.checkNotNullParameter(paint, "paint");
            drawContext.drawRect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom(), paint);
        }
    }
}
