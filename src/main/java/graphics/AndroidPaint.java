/*
 * Wraps one native android Paint, created with flag 1, and forwards the style, color and stroke
 * width setters to the PaintKt helpers that apply them to it.
 */
package graphics;

import android.graphics.Paint;

public final class AndroidPaint implements DrawPaint {
    private int filterQuality = StyleKt.Companion.getDefault();
    private Paint paint = PaintKt.createNativePaint();

    public void setStyle(int value) {
        PaintKt.setNativeStyle(getPaint(), value);
    }

    public void setColor(long color) {
        PaintKt.setNativeColor(getPaint(), color);
    }

    public Paint getPaint() {
        return this.paint;
    }

    public void setStrokeWidth(float width) {
        PaintKt.setNativeStrokeWidth(getPaint(), width);
    }
}
