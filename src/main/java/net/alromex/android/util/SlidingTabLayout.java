/*
 * A horizontally scrolling row of text tabs, one per ViewPager page, built when setViewPager is
 * called. Tab widths come from equal weights in a SlidingTabStrip, which draws the indicator. A
 * page-change listener moves the indicator with the pager and scrolls the row so the current tab
 * stays in view, and each tab's click sets the pager's page.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, drawn over a SlidingTabStrip that follows the
 * pager's scrolling. A tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the selected-page indicator and the dividers, per tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as the view, so that weighted tabs fill it when they
        // fit.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(ViewPager pager) {
        // Drops the tabs of an earlier pager; tabs are not rebuilt later if the adapter's page
        // count changes.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null)
            return;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 between page position and the next, for example
                // 0.5 halfway to page position + 1.
                tabStrip.setScrollPosition(position, positionOffset);
                TextView tab = (TextView) tabStrip.getChildAt(position);
                if (tab != null)
                    smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // 16dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        // A pager with no adapter gets no tabs.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A copy of i per tab for the click lambda, which cannot capture the changing loop
            // variable.
            final int page = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            // Width 0 with weight 1 shares the strip's width equally among the tabs.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
