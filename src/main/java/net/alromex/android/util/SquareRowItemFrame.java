/*
 * Keeps a row item square: the frame's height is measured from the same spec as its width.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame as high as it is wide: one square item of a row.
 */
public class SquareRowItemFrame extends FrameLayout {

    public SquareRowItemFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec as well, so children are measured against a
        // square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
