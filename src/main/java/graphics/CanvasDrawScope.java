/*
 * DrawContext implementation that forwards each drawing call to a mutable Canvas field, which
 * starts as the process-wide shared canvas and is replaced through setCanvas. Z-order toggles go
 * through CanvasBarrier, clip modes are mapped to Region.Op, and the Rect overload goes through
 * DrawContext's default helper, which unpacks it to four floats.
 */
package graphics;

import android.graphics.Canvas;
import android.graphics.Region;

import geometry.Rect;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

public final class CanvasDrawScope implements DrawContext {
    private final Lazy boundsRect$delegate;
    private final Lazy clipRect$delegate;
    /**
     * Starts as the one Canvas shared by all scopes, so calls made before setCanvas draw onto that
     * shared instance.
     */
    private Canvas canvas = SharedCanvas.getSharedCanvas();

    public CanvasDrawScope() {
        // NONE mode takes no lock, so each lazy rectangle must first be touched from a single
        // thread.
        this.boundsRect$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, BoundsRectFactory.INSTANCE);
        this.clipRect$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, ClipRectFactory.INSTANCE);
    }

    public void disableZOrder() {
        CanvasBarrier.INSTANCE.setZOrderBarrier(getCanvas(), false);
    }

    public void enableZOrder() {
        CanvasBarrier.INSTANCE.setZOrderBarrier(getCanvas(), true);
    }

    public void clipPath(DrawPath path, int clipOp) {
        Intrinsics.checkNotNullParameter(path, "path");
        Canvas canvas = getCanvas();
        if (path instanceof AndroidPath) {
            canvas.clipPath(((AndroidPath) path).getInternalPath(), toClipOp(clipOp));
            return;
        }
        throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
    }

    public final Region.Op toClipOp(int clipMode) {
        // Only the difference code (0) maps to DIFFERENCE; any other int, including unknown ones,
        // becomes INTERSECT.
        return StrokeCapKt.isSameValue(clipMode, StrokeCapKt.Companion.getDifference()) ? Region.Op.DIFFERENCE : Region.Op.INTERSECT;
    }

    public void drawRect(float left, float top, float right, float bottom, DrawPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        getCanvas().drawRect(left, top, right, bottom, paint.getPaint());
    }

    public void translate(float left, float top) {
        getCanvas().translate(left, top);
    }

    public void restore() {
        getCanvas().restore();
    }

    public void save() {
        getCanvas().save();
    }

    public void drawRectBounds(Rect rect, DrawPaint paint) {
        DrawContext.DefaultImpls.drawRect(this, rect, paint);
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final void setCanvas(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "<set-?>");
        this.canvas = canvas;
    }
}
