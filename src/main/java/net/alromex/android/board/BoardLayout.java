/*
 * Lays out child views so each one is centered on the board point named by its column and row
 * layout params. onLayout asks the attached Board for that point's pixel position through toBoardX
 * and toBoardY, adds padding, and shifts the child back by half its measured size. onMeasure
 * measures the children first, then takes the parent's size, or 1000 pixels in a dimension the
 * parent leaves unspecified. setBoard has to run before the first layout pass, because onLayout
 * reads board directly.
 */
package net.alromex.android.board;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * Custom layout for Board. Used to position child views centered on specific board points.
 */

public class BoardLayout extends ViewGroup {
    protected Board board;

    public BoardLayout(Context context) {
        super(context);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params give a wrap_content child at column 0, row 0.
        return new BoardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied from generic params; column and row keep the int
        // default of 0.
        return new BoardLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new BoardLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert a child's params through generateLayoutParams
        // when the child is added, so the cast in onLayout always succeeds.
        return p instanceof BoardLayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children get no position; all other children are placed.
            if (child.getVisibility() != GONE) {
                BoardLayoutParams lp = (BoardLayoutParams) child.getLayoutParams();
                int childLeft = getPaddingLeft() + board.toBoardX(lp.column);
                int childTop = getPaddingTop() + board.toBoardY(lp.row);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Half sizes center the child on the point. For example, a 40x40 child at point
                // x=100, y=60 with no padding is laid out at (80,40)-(120,80).
                int hoffset = childWidth / 2;
                int voffset = childHeight / 2;
                child.layout(childLeft - hoffset, childTop - voffset, childLeft + childWidth - hoffset, childTop + childHeight - voffset);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the parent's specs, so their measured sizes are ready when
        // onLayout centers them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //use the size given by the parent layout,
        //or 1000 when the measure mode does not limit the size.
        int wsize = widthSize;
        int hsize = heightSize;
        // AT_MOST also keeps the given size, so the layout takes all the room it is offered rather
        // than wrapping its children.
        if (widthMode == MeasureSpec.EXACTLY||widthMode == MeasureSpec.EXACTLY) {
            //do nothing
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            wsize = 1000;
        }
        if (heightMode == MeasureSpec.EXACTLY||heightMode == MeasureSpec.EXACTLY) {
            //do nothing
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            hsize = 1000;
        }
        setMeasuredDimension(wsize, hsize);
    }

    /**
     * Package-private; the board given here is the one onLayout uses to turn column and row into
     * pixels.
     */
    void setBoard(Board board) {
        this.board = board;

    }


    /**
     * Params that carry the grid column and row a child is centered on; both are passed unchanged
     * to Board.toBoardX and toBoardY.
     */
    public static class BoardLayoutParams extends ViewGroup.LayoutParams {
        public BoardLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public BoardLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public BoardLayoutParams(int w, int h, int column, int row) {
            super(w, h);
            this.column = column;
            this.row = row;
        }

        public int column;
        public int row;
    }
}
