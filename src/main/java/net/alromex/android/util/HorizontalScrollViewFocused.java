/*
 * A horizontal scroll view that, on the first layout after construction or after resetScroll,
 * scrolls once to bring the selected child of its LinearLayout content into view. onLayout calls
 * scrollToSelected after the superclass has placed the children, so their bounds are known, then
 * clears the flag.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalScrollViewFocused extends HorizontalScrollView {

    public HorizontalScrollViewFocused(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean scrollPending = true;

    /**
     * Only the first selected child counts; without children or a LinearLayout nothing scrolls.
     * The scroll stays put if the item and another of its width fit at position 0, and an item at
     * least as wide as the view is aligned at its left edge. Otherwise, with view 800 and an item
     * at 1000 to 1200, k is 200, so the scroll is 1200 - 800 + 200 = 600, leaving 200 pixels after
     * the item.
     */
    private void scrollToSelected() {
        if (getChildCount() > 0) {
            View firstChild = getChildAt(0);
            if (!(firstChild instanceof LinearLayout)) {
                return;
            }
            LinearLayout layout = (LinearLayout) firstChild;
            for (int i = 0; i < layout.getChildCount(); ++i) {
                View v = layout.getChildAt(i);
                if (v.isSelected()) {
                    int l = v.getLeft();
                    int r = v.getRight();
                    int w = r - l;
                    int vw = getWidth();
                    if (r + w <= vw) { // check, maybe we see next item
                        return;
                    } else if (w >= vw) { // we definitely don't see anything
                        scrollTo(l, 0);
                    } else {
                        l = r - vw;
                        int k = (vw - 2 * w) / 2;
                        l += Math.min(w, Math.max(0, k));
                        scrollTo(l, 0);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollToSelected();
            scrollPending = false;
        }
    }

    public void resetScroll() {
        scrollPending = true;
    }
}
