/*
 * Draws the decorations under a row of tab title children: a colored indicator beneath the
 * selected tab, a thin border across the full bottom edge, and vertical dividers between titles.
 * The owning layout calls setScrollPosition as paging scrolls, and onDraw slides the indicator's
 * bounds and color between the selected tab and the next one. Colors come from a custom colorizer
 * when one is set, otherwise from the built-in SimpleTabColorizer, which cycles through its arrays
 * by position. Setting indicator or divider colors directly discards any custom colorizer.
 */
package net.alromex.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
    private static final byte BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 8;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    private static final float SELECTED_INDICATOR_HEIGHT_RATIO = 0.5f;
    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float indicatorHeightRatio;

    private final int bottomBorderColor;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default when it has no background, so without this none
        // of the strip's decorations would appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Border and divider tints are derived from the theme's foreground color, so they keep
        // contrast on both light and dark themes.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        bottomBorderColor = applyAlpha(themeForegroundColor,
                BOTTOM_BORDER_COLOR_ALPHA);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        defaultTabColorizer.setDividerColors(applyAlpha(themeForegroundColor,
                DEFAULT_DIVIDER_COLOR_ALPHA));

        // Dips become pixels by multiplying by density and truncating, e.g. density 2.0 gives a 4
        // px border and 16 px indicator, while density 1.5 turns the 1 dip divider into 1 px.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        indicatorHeightRatio = SELECTED_INDICATOR_HEIGHT_RATIO;

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
    }

    /**
     * Keeps the red, green and blue channels and replaces only alpha; 0x26 is 38 of 255, about 15%
     * opacity.
     */
    private static int applyAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Weights color1 by ratio and color2 by the rest, e.g. ratio 0.25 with reds 200 and 40 gives
     * 50 + 30 = 80; Color.rgb makes the result fully opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * When tabs exist, position must index an existing child because onDraw reads it directly;
     * offset is the fraction of the way toward the next tab.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Sets the colors to be used for dividers. Drops any custom colorizer.
     *
     * @param indicatorColor colors to be used for dividers
     */
    void setDividerColors(int... indicatorColor) {
        // The varargs array is kept as given and must hold at least one color, since lookups take
        // position modulo its length.
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(indicatorColor);
        invalidate();
    }

    /**
     * Sets the colors to be used for indicators. Leaves divider colors unchanged.
     *
     * @param selectedIndicatorColor colors to be used for indicators
     */
    void setIndicatorColors(int... selectedIndicatorColor) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(selectedIndicatorColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // Clamps the ratio into 0..1; with 0.5 and a 48 px strip, dividers are 24 px tall starting
        // at 12 px.
        float margin = Math.max(0, indicatorHeightRatio);
        margin = Math.min(1, margin);

        final int indicatorHeight = (int)(height * (margin));

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation runs only mid-scroll and when a next tab exists; the last tab keeps
            // its own bounds.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Passing nextColor first weights it by the offset, so the color shifts from
                    // the current tab's toward the next one's as the offset grows from 0 to 1.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of edges, e.g. offset 0.25 with left 0 and next left 100
                // gives 25.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The bottom border drawn afterwards paints over the lowest part of this indicator,
            // since later draws cover earlier ones.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - indicatorHeight) / 2;
        // Draws childCount - 1 dividers, each at the right edge of child i and colored by divider
        // index i.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + indicatorHeight, dividerPaint);
        }
    }

    /**
     * Both arrays are set in the strip's constructor, so lookups work from the first draw.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
