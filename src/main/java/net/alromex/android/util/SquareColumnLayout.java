/*
 * Arranges the visible children in equal square cells along one axis, a column by default or a row
 * when columnMode is false. onMeasure picks the cell side from the available size and stores it in
 * cellSize; onLayout then spaces cells by the actual size split evenly over visible children and
 * centres each child in its cell, so layout relies on a preceding measure. Children marked GONE
 * are ignored in both passes.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the visible children in one column (or one row) of equal
 * square cells.
 */
public class SquareColumnLayout extends ViewGroup {

    /**
     * Read in both passes; a change shows only after the next measure and layout.
     */
    protected boolean columnMode = true;

    /**
     * Square side from the last onMeasure, used by onLayout as the cell's cross-axis size.
     */
    private int cellSize = 0;

    public SquareColumnLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SquareColumnLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t,
            int r, int b) {
        final ViewGroup v = this;
        int visibleCount = 0;
        int allWidth = r - l;
        int allHeight = b - t;


        for (int i = 0, cnt = v.getChildCount(); i < cnt; i++) {
            View cv = v.getChildAt(i);
            if (cv.getVisibility() != View.GONE) {
                visibleCount++;
            }
        }

        if (visibleCount == 0) {
            return;
        }

        int maxChildSize;

        if (columnMode) {
            // Main-axis pitch comes from the laid-out size, not cellSize: e.g. height 600 with 3
            // visible children gives slots 200 tall, so a 100-pixel child lands at y 50, 250 and
            // 450.
            maxChildSize = allHeight / visibleCount;
        } else {
            maxChildSize = allWidth / visibleCount;
        }

        int horShift = 0;
        int verShift = 0;
        for (int i = 0, cnt = v.getChildCount(); i < cnt; i++) {
            View cv = v.getChildAt(i);
            if (cv.getVisibility() != View.GONE) {
                int x = horShift * maxChildSize;
                int y = verShift * maxChildSize;

                int cvWidth = cv.getMeasuredWidth();
                int cvHeight = cv.getMeasuredHeight();

                int bW = columnMode ? cellSize : maxChildSize;
                int bH = columnMode ? maxChildSize : cellSize;

                int borderHShift = (bW - cvWidth) / 2;
                int borderVShift = (bH - cvHeight) / 2;

                x = x + borderHShift;
                y = y + borderVShift;

                cv.layout(x, y, x + cvWidth, y + cvHeight);
                if (columnMode) {
                    verShift++;
                } else {
                    horShift++;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        ViewGroup v = this;
        int visibleCount = 0;

        for (int i = 0, cnt = v.getChildCount(); i < cnt; i++) {
            View cv = v.getChildAt(i);
            if (cv.getVisibility() != View.GONE) {
                visibleCount++;
            }
        }

        // Zero visible children count as one so the divisions below cannot divide by zero.
        if (visibleCount == 0) {
            visibleCount = 1;
        }

        int rowCount;
        int colCount;
        if (columnMode) {
            rowCount = visibleCount;
            colCount = 1;
        } else {
            rowCount = 1;
            colCount = visibleCount;
        }

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) / colCount;
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec) / rowCount;

        // For a column 100 wide and 600 tall with 3 visible children, min(100, 200) gives cells of
        // 100, and the requested size becomes 100 by 300 before resolveSize.
        cellSize = Math.min(maxWidth, maxHeight);

        final int w = MeasureSpec.makeMeasureSpec(cellSize,
                MeasureSpec.AT_MOST);
        final int h = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.AT_MOST);

        for (int i = 0, cnt = v.getChildCount(); i < cnt; i++) {
            View cv = v.getChildAt(i);
            if (cv.getVisibility() != View.GONE) {
                cv.measure(w, h);
            }
        }

        int minWidth;
        int minHeight;

        minWidth = colCount * cellSize;
        minHeight = rowCount * cellSize;


        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }
}
