/*
 * Scrolls smoothly to the right end of its LinearLayout content whenever a layout finds a
 * different number of children than the previous layout, such as after an append. lastChildCount
 * holds the count from the last layout, and resetChildCount sets it to 0 so the next layout with
 * two or more children scrolls.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalScrollViewFollowRight extends HorizontalScrollView {


    private int lastChildCount;

    public HorizontalScrollViewFollowRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastChildCount = 0;
    }

    /**
     * With one child or none nothing scrolls, yet the count is still recorded. Any count change, a
     * removal included, moves the last child's right edge to the view's right: right 1300 and
     * width 800 give a scroll of 500.
     */
    private void followRight() {
        if (getChildCount() > 0) {
            View firstChild = getChildAt(0);
            if (!(firstChild instanceof LinearLayout)) {
                return;
            }
            LinearLayout layout = (LinearLayout) firstChild;
            if (layout.getChildCount() <= 1) {// do nothing during initialization
            } else if (lastChildCount != layout.getChildCount()) { // added new element
                View lastChild = layout.getChildAt(layout.getChildCount() - 1);
                int r = lastChild.getRight();
                int w = getWidth();
                if (r > w) {
                    smoothScrollTo(r - w, 0);
                }
            }
            lastChildCount = layout.getChildCount();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        followRight();
    }

    public void resetChildCount() {
        lastChildCount = 0;
    }
}
