/*
 * Holds one Canvas created at class load and shared by every caller. getCanvas reads the canvas of
 * a DrawContext by casting it to CanvasDrawScope, so any other implementation throws
 * ClassCastException.
 */
package graphics;

import android.graphics.Canvas;

import kotlin.jvm.internal.Intrinsics;

public final class SharedCanvas {
    private static final Canvas sharedCanvas = new Canvas();

    public static final Canvas getSharedCanvas() {
        return sharedCanvas;
    }

    public static final Canvas getCanvas(DrawContext drawContext) {
        Intrinsics.checkNotNullParameter(drawContext, "<this>");
        return ((CanvasDrawScope) drawContext).getCanvas();
    }
}
