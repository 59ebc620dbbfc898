/*
 * Static bridges that apply an int style, a long color and a float width to a native android
 * Paint, plus factories for a raw Paint and its AndroidPaint wrapper.
 */
package graphics;

import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class PaintKt {
    public static final void setNativeStyle(Paint paint, int value) {
        Intrinsics.checkNotNullParameter(paint, "$this$setNativeStyle");
        // Only the stroke value gives STROKE; every other style value falls back to FILL.
        paint.setStyle(PaintingStyleKt.isSameValue(value, PaintingStyleKt.Companion.getStroke()) ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    public static final DrawPaint createPaintWrapper() {
        return new AndroidPaint();
    }

    public static final Paint createNativePaint() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        return new Paint(1);
    }

    public static final void setNativeColor(Paint paint, long color) {
        Intrinsics.checkNotNullParameter(paint, "$this$setNativeColor");
        paint.setColor(ColorKt.toArgb(color));
    }

    public static final void setNativeStrokeWidth(Paint paint, float width) {
        Intrinsics.checkNotNullParameter(paint, "<this>");
        paint.setStrokeWidth(width);
    }
}
