/*
 * A ScrollView that keeps the width measure spec it was last measured with, so that a child can
 * read it through getHSpec while it is being measured.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its child the width it was measured with (getHSpec), so that the
 * child can size itself to the visible width.
 */
public class ScrollViewCustom extends ScrollView {

    private int hSpec;

    public ScrollViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Saved before super.onMeasure measures the child, so the child already sees the current
        // spec; until the first measure the value is 0.
        hSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** @return the last width measure spec. */
    public int getHSpec() {
        return hSpec;
    }
}
