/*
 * Wraps a GestureDetector and adds a drag gesture on top of it. Each event first updates the drag
 * state (the saved down event and the dragging flag), then still goes to the detector, so taps,
 * flings and scrolls keep being reported; the result is true when either path handled the event.
 * The caller passes autoScroll with each event to decide whether moves may become drags.
 */
package net.alromex.android.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A GestureDetector that also reports drags: while auto-scroll is off, a move beyond the touch
 * slop is a drag (onDrag) and the release after it ends the drag (onDragEnd).
 */
public class TouchGestures {

    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDrag(MotionEvent down, MotionEvent move) {
            return false;
        }

        public boolean onDragEnd(MotionEvent up) {
            return false;
        }
    }

    private final GestureDetector detector;
    private final GestureListener listener;
    private final int touchSlop;
    private MotionEvent down;
    private boolean dragging;

    public TouchGestures(Context context, GestureListener listener) {
        this.detector = new GestureDetector(context, listener);
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLongPressEnabled(boolean enabled) {
        detector.setIsLongpressEnabled(enabled);
    }

    /**
     * @param autoScroll true when moves scroll (onScroll) instead of dragging
     */
    public boolean onTouchEvent(MotionEvent event, boolean autoScroll) {
        boolean result = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The copy of the previous down is recycled before a new one is obtained, since
                // the obtained copy belongs to this object.
                if (down != null)
                    down.recycle();
                down = MotionEvent.obtain(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!autoScroll && down != null && (dragging
                        || Math.hypot(event.getX() - down.getX(), event.getY() - down.getY()) > touchSlop)) {
                    dragging = true;
                    result = listener.onDrag(down, event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    result = listener.onDragEnd(event);
                }
                break;
        }
        // Non-short-circuit | so the detector always sees the event, even when a drag already
        // handled it.
        return detector.onTouchEvent(event) | result;
    }
}
