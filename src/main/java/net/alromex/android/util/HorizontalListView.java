/*
 * A horizontally scrolling adapter view that creates only the children needed to cover its width
 * and recycles off-screen views through a queue. Every touch goes to a GestureDetector whose
 * listener turns drags into changes of scrollX, flings into Scroller motion, and taps or long
 * presses into item listener calls, and each of these only requests layout. onLayout does the real
 * work: it steps the Scroller, clamps scrollX into [0, maxX] and applies any pending
 * scrollToPosition. It then removes children that left the viewport, fills gaps on both sides from
 * the adapter and shifts the children by displayOffset minus scrollX. Adapter changes set
 * dataChanged, so the next layout rebuilds the children while keeping the scroll position.
 */
package net.alromex.android.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState(false);
    }

    /**
     * Target scroll position in pixels, written by gestures, the Scroller and resetState; onLayout
     * clamps it to [0, maxX] and copies it into displayOffset once the children are moved.
     */
    protected int scrollX;

    /**
     * Scroll position the current children are laid out for; displayOffset minus scrollX is the
     * shift applied during the next layout.
     */
    private int displayOffset;

    /**
     * Adapter position of child 0; with children present, childCount equals lastPosition minus
     * firstPosition.
     */
    private int firstPosition = 0;

    /**
     * One past the adapter position of the last child.
     */
    private int lastPosition = 0;

    private Scroller scroller;

    /**
     * Largest allowed scrollX; stays Integer.MAX_VALUE until fillRight reaches the adapter's last
     * item and can compute the content width.
     */
    private int maxX = Integer.MAX_VALUE;

    /**
     * Left coordinate of child 0 inside this view; positionItems lays the children out from here.
     */
    private int leftEdge = 0;

    private OnItemSelectedListener onItemSelectedListener;

    private OnItemClickListener onItemClickListener;

    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Selected position that the children's selected state currently shows; onLayout compares it
     * with selectedPosition so only the two affected children are refreshed.
     */
    private int lastSelection = -1;

    /**
     * Views removed from layout or built only for measuring; obtainView passes the head back to
     * the adapter as convertView.
     */
    private Queue<View> recycler = new LinkedList<View>();

    private GestureDetector gestureDetector;

    protected ListAdapter adapter;

    private boolean dataChanged = false;

    /**
     * Position requested by scrollToPosition, or -1 for none; the next onLayout consumes it.
     */
    private int pendingSelection = -1;

    private int selectedPosition = -1;

    /**
     * Builds the item before firstPosition, moves leftEdge left by its width and returns that
     * width so fillList can walk its edge. When there are no children and the item would lie
     * wholly past the right side after the offset, it is recycled and lastPosition is pulled back,
     * keeping the position range equal to the attached children.
     */
    private int fillLeft(int rightEdge, int offset) {
        View child = obtainView(--firstPosition);
        measureView(child);
        int viewWidth = child.getMeasuredWidth();
        leftEdge -= viewWidth;
        if (getChildCount() == 0 && rightEdge + offset - viewWidth >= getWidth()) {
            --lastPosition;
            recycler.offer(child);
        } else {
            addViewInLayout(child, 0, child.getLayoutParams(), true);
        }
        return viewWidth;
    }

    /**
     * Appends the item at lastPosition. For the adapter's last item maxX becomes the scroll that
     * shows the content's end: displayOffset 300, edge 900, item width 200 and view width 800 give
     * 300 + 900 + 200 - 800 = 600, and content narrower than the view gives 0.
     */
    private int fillRight(int rightEdge, int offset) {
        View child = obtainView(lastPosition);
        measureView(child);
        int viewWidth = child.getMeasuredWidth();
        ++lastPosition;
        if (lastPosition == adapter.getCount()) {
            maxX = displayOffset + rightEdge + viewWidth - getWidth();
            if (maxX < 0) {
                maxX = 0;
            }
        }
        // With no children, an item lying wholly left of the view after the offset is recycled,
        // and firstPosition and leftEdge move past it so the first attached child is the next
        // item.
        if (getChildCount() == 0 && rightEdge + offset + viewWidth <= 0) {
            ++firstPosition;
            leftEdge += viewWidth;
            recycler.offer(child);
        } else {
            addViewInLayout(child, -1, child.getLayoutParams(), true);
        }
        return viewWidth;
    }

    /**
     * Only flags the change; the rebuild happens in onLayout through resetState(true), which keeps
     * the scroll position.
     */
    private void onDataChanged() {
        synchronized (this) {
            dataChanged = true;
        }
        invalidate();
        requestLayout();
    }

    /**
     * Drops all children and scroll state, so the list starts again at position 0.
     */
    private void onInvalidated() {
        reset();
        invalidate();
        requestLayout();
    }

    /**
     * Extends right from the last child's right edge, or from leftEdge when empty, while a gap
     * remains before the width and items remain; then extends left from the first child while a
     * gap remains at x 0 and earlier items exist. Adding offset makes both checks use the
     * positions children will have after positionItems.
     */
    private void fillList(int offset) {
        int edge = leftEdge;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        while (edge + offset < getWidth() && lastPosition < adapter.getCount()) {
            edge += fillRight(edge, offset);
        }
        edge = leftEdge;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        while (edge + offset > 0 && firstPosition > 0) {
            edge -= fillLeft(edge, offset);
        }
    }

    /**
     * With keepPosX the current displayOffset becomes scrollX and displayOffset becomes 0, so
     * children rebuilt from position 0 are shifted back by the whole scroll: displayOffset 450
     * yields a shift of -450 in onLayout. The running Scroller is kept then; otherwise all scroll
     * state is zeroed and a new Scroller is created.
     */
    private synchronized void resetState(boolean keepPosX) {
        firstPosition = 0;
        lastPosition = 0;
        if (keepPosX) {
            scrollX = displayOffset;
            displayOffset = 0;
        } else {
            scrollX = 0;
            displayOffset = 0;
        }
        maxX = Integer.MAX_VALUE;
        leftEdge = 0;
        lastSelection = -1;
        if (!keepPosX) {
            scroller = new Scroller(getContext());
        }
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Measures items [leftIdx, rightIdx) through obtainView and queues each view again at once; it
     * costs one getView per item and returns 0 when rightIdx is not above leftIdx.
     */
    private int sumWidths(int leftIdx, int rightIdx) {
        int result = 0;
        for (int i = leftIdx; i < rightIdx; ++i) {
            View v = obtainView(i);
            int w = measureView(v);
            recycler.offer(v);
            result += w;
        }
        return result;
    }

    /**
     * Uses the oldest queued view as convertView, gives views without layout params wrap-content
     * width and full height, and sets the selected state for this position, because a reused view
     * may carry another item's state.
     */
    private View obtainView(int position) {
        View recycled = recycler.poll();
        View v = adapter.getView(position, recycled, this);
        if (v.getLayoutParams() == null) {
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        setSelectedState(v, position);
        return v;
    }

    /**
     * Returns the item's left edge in this view's coordinates. With no children, or for positions
     * below half of firstPosition, it sums widths from 0 and subtracts displayOffset; otherwise it
     * measures from child 0's left edge. Example: firstPosition 10, child 0 at -40, items 10 and
     * 11 of widths 100 and 120 give 180 for position 12.
     */
    private int getOffsetForPosition(int position) {
        int offset;
        if (getChildCount() == 0 || position < firstPosition / 2) {
            offset = sumWidths(0, position) - displayOffset;
        } else if (position < firstPosition) {
            offset = getChildAt(0).getLeft() - sumWidths(position, firstPosition);
        } else {
            offset = getChildAt(0).getLeft() + sumWidths(firstPosition, position);
        }        
        return offset;
    }

    /**
     * Moves leftEdge by the shift and places the children side by side from there at top 0;
     * match-parent children take the list's full height.
     */
    private void positionItems(int leftOffset) {
        leftEdge += leftOffset;
        if (getChildCount() > 0) {
            int x = leftEdge;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams params = child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height;
                if (params.height == LayoutParams.MATCH_PARENT) {
                    height = getHeight();
                } else {
                    height = child.getMeasuredHeight();
                }
                child.layout(x, 0, x + width, height);
                x += width;
            }
        }
    }

    /**
     * leftEdge grows by the removed width, so the remaining children keep their positions.
     */
    private int removeFirstView() {
        View firstChild = getChildAt(0);
        int w = firstChild.getMeasuredWidth();
        leftEdge += w;
        removeViewInLayout(firstChild);
        recycler.offer(firstChild);
        ++firstPosition;
        return w;
    }

    private int removeLastView() {
        View lastChild = getChildAt(getChildCount() - 1);
        removeViewInLayout(lastChild);
        recycler.offer(lastChild);
        --lastPosition;
        return lastChild.getMeasuredWidth();
    }

    /**
     * Uses the pending offset, so views that will be wholly past either side after the shift are
     * removed; a child ending exactly at 0 counts as hidden.
     */
    private void removeNonVisibleViews(int offset) {
        View firstChild = getChildAt(0);
        while (firstChild != null && firstChild.getRight() + offset <= 0) {
            removeFirstView();
            firstChild = getChildAt(0);
        }
        View lastChild = getChildAt(getChildCount() - 1);
        while (lastChild != null && lastChild.getLeft() + offset >= getWidth()) {
            removeLastView();
            lastChild = getChildAt(getChildCount() - 1);
        }
    }

    private synchronized void reset() {
        resetState(false);
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Height is exactly the list height for match-parent children and at most that height for the
     * rest; width is capped at the list width, so no item measures wider than the view.
     */
    private int measureView(View child) {
        LayoutParams params = child.getLayoutParams();
        int h = getHeight();
        int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(
            h,
            params.height == LayoutParams.MATCH_PARENT ?
                    android.view.View.MeasureSpec.EXACTLY
                    : android.view.View.MeasureSpec.AT_MOST
            );
        int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(getWidth(),
            android.view.View.MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        return child.getMeasuredWidth();
    }

    /**
     * Turns the adapter position into a child index; negative indexes, such as -1 when nothing was
     * selected, and missing children return early.
     */
    private void refreshSelected(int position) {
        position -= firstPosition;
        if (position < 0 || position > getChildCount()) {
            return;
        }
        View childView = getChildAt(position);
        if (childView == null) {
            return;
        }
        setSelectedState(childView, position + firstPosition);
    }

    @Override
    public View getSelectedView() {
        // Builds a view through the adapter for the selected position instead of returning an
        // attached child.
        return selectedPosition == -1 ? null : obtainView(selectedPosition);
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null) {
            return;
        }

        boolean needLayout = true;
        // After a data change the children are rebuilt, and needLayout false makes a pending
        // scrollToPosition jump at once instead of animating.
        if (dataChanged) {
            resetState(true);
            removeAllViewsInLayout();
            lastSelection = selectedPosition;
            dataChanged = false;
            needLayout = false;
        } else {
            if (lastSelection != selectedPosition) {
                refreshSelected(lastSelection);
                refreshSelected(selectedPosition);
                lastSelection = selectedPosition;
            }
        }

        // Steps the fling or scroll animation by one frame.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }

        if (scrollX < 0) {
            scrollX = 0;
            scroller.forceFinished(true);
        }

        if (scrollX > maxX) {
            scrollX = maxX;
            scroller.forceFinished(true);
        }

        // Keeps the target item at least a tenth of the width from each side. With width 800 the
        // margin is 80; an item at offset 700 and width 60 ends at 760, past 720, so scrollToX is
        // displayOffset + 40. An item already inside the margins gives 0, which here means no
        // scroll.
        if (pendingSelection >= 0) {
            int crumbMargin = getWidth() / 10;
            int scrollToX;
            // Targets far left of the children sum widths from 0 instead of walking back from
            // child 0.
            if (pendingSelection < firstPosition / 2) {
                scrollToX = sumWidths(0, pendingSelection) - crumbMargin;
            } else {
                int offset = getOffsetForPosition(pendingSelection);
                if (offset < crumbMargin) {
                    scrollToX = displayOffset + offset - crumbMargin;
                } else {
                    int w = sumWidths(pendingSelection, pendingSelection + 1);
                    if (offset + w > getWidth() - crumbMargin) {
                        scrollToX = displayOffset + offset + w - getWidth() + crumbMargin;
                    } else {
                        scrollToX = 0;
                    }
                }
            }
            // With children present it animates from displayOffset and skips a target of 0; after
            // a rebuild it sets scrollX directly and clamps it.
            if (needLayout) {
                if (scrollToX != 0) {
                    scroller.startScroll(displayOffset, 0, scrollToX - displayOffset, 0);
                    requestLayout();
                }
            } else {
                scrollX = scrollToX;
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > maxX) {
                    scrollX = maxX;
                }
            }
            pendingSelection = -1;
        }

        // Removal runs before filling so the edges are taken from the surviving children;
        // displayOffset is stored only after the children are moved.
        int dx = displayOffset - scrollX;
        removeNonVisibleViews(dx);
        fillList(dx);
        positionItems(dx);

        displayOffset = scrollX;

        // Posting another layout while the Scroller runs produces the animation frames.
        if (!scroller.isFinished() || scrollX > maxX) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * The velocity is negated because a leftward fling moves the content toward larger scrollX;
     * the fling is bounded to [0, maxX].
     */
    protected boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (HorizontalListView.this) {
            scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
        }
        requestLayout();
        return true;
    }

    /**
     * Only changes selectedPosition; onLayout updates the children's selected state, and the list
     * does not scroll.
     */
    public void setSelection(int position) {
        setSelectionInt(position);
        if (selectedPosition != lastSelection) {
            invalidate();
            requestLayout();
        }
    }

    /**
     * Negative positions are ignored; the scroll is computed in the next onLayout.
     */
    public synchronized void scrollToPosition(int position) {
        if (position < 0) {
            return;
        }
        pendingSelection = position;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Moves the data observer from the previous adapter to the new one and resets all state.
     */
    @Override
    public void setAdapter(ListAdapter oldAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = oldAdapter;
        adapter.registerDataSetObserver(dataObserver);
        reset();
    }

    private void setSelectedState(View view, int position) {
        view.setSelected(selectedPosition == position);
    }

    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Pulls a selection beyond the new item count to the last item: selection 7 with 5
            // items becomes 4, and with 0 items it becomes -1, meaning none.
            if (selectedPosition >= getAdapter().getCount()) {
                setSelectionInt(getAdapter().getCount() - 1);
            }

            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            HorizontalListView.this.onInvalidated();
        }

    };

    private GestureListener gestureListener = new GestureListener();

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Compares the event's raw screen coordinates with the child's bounds on screen, so the
         * result does not depend on where the list sits.
         */
        private boolean isViewTouched(MotionEvent e, View child) {
            Rect viewRect = new Rect();
            int[] childPosition = new int[2];
            child.getLocationOnScreen(childPosition);
            int left = childPosition[0];
            int right = left + child.getWidth();
            int top = childPosition[1];
            int bottom = top + child.getHeight();
            viewRect.set(left, top, right, bottom);
            return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return handleDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return HorizontalListView.this.fling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left and is added straight to
                // scrollX; onLayout clamps the result.
                scrollX += (int) distanceX;
            }
            requestLayout();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Child i maps to adapter position firstPosition + i; only the first child hit fires
            // the click and then the selection listener, and selectedPosition is left unchanged.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isViewTouched(e, child)) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(HorizontalListView.this, child,
                                firstPosition + i, adapter.getItemId(firstPosition + i));
                    }
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(HorizontalListView.this, child,
                                firstPosition + i, adapter.getItemId(firstPosition + i));
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (isViewTouched(e, child)) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(HorizontalListView.this, child,
                                firstPosition + i, adapter.getItemId(firstPosition + i));
                    }
                    break;
                }

            }
        }
    };

    /**
     * Every touch goes to the gesture detector, so children never get touch events and item
     * actions arrive only through the listeners.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    public int getSelection() {
        return selectedPosition;
    }

    /**
     * Stops a running fling on touch-down; returning true lets the detector keep tracking the
     * gesture.
     */
    protected boolean handleDown(MotionEvent e) {
        scroller.forceFinished(true);
        return true;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * Stores the position without requesting a layout.
     */
    void setSelectionInt(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

}
