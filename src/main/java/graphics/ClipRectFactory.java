/*
 * Function object returning a new android Rect per call; CanvasDrawScope passes it as the lazy
 * initializer of its clip rectangle.
 */
package graphics;

import android.graphics.Rect;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClipRectFactory extends Lambda<Rect> implements Function0<Rect> {
    public static final ClipRectFactory INSTANCE = new ClipRectFactory();

    ClipRectFactory() {
        super(0);
    }

    @Override
    public final Rect invoke() {
        return new Rect();
    }
}
