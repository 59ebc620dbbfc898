/*
 * Watches the touches that pass through a frame for horizontal flings and reports their direction
 * to one listener, without taking the touches from its children. The gesture detector sees every
 * event during interception, while the frame always declines to intercept.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that reports horizontal flings over it (children still get their touches).
 */
public class SwipeableOverlay extends FrameLayout {

    public interface SwipeListener {
        /** @param left true for a swipe towards the left */
        void onSwipe(boolean left);
    }

    private SwipeListener swipeListener;
    private final GestureDetector detector;

    public SwipeableOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when its horizontal speed beats its vertical one; with no
                // listener set, it is ignored.
                if (swipeListener == null || Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                // A negative x velocity means a move to the left, e.g. -1200 px/s gives
                // onSwipe(true).
                swipeListener.onSwipe(velocityX < 0);
                return true;
            }
        });
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Never intercepting leaves the touch to the children; the detector only observes it.
        return false;
    }
}
