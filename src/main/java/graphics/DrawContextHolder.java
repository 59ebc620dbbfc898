/*
 * Owns one CanvasDrawScope, created along with the holder and exposed through a getter.
 */
package graphics;

public final class DrawContextHolder {

    private final CanvasDrawScope canvasDrawer = new CanvasDrawScope();

    public final CanvasDrawScope getCanvasDrawer() {
        return this.canvasDrawer;
    }
}
