/*
 * A button that tells an optional CancelListener when a press ends: a touch or trackball up or
 * cancel, or release of the D-pad center or Enter key. Each event still goes to the superclass, so
 * normal click and long-click handling stay in effect.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class LongClickButton extends androidx.appcompat.widget.AppCompatButton {

    public interface CancelListener {
        void onCancel(LongClickButton sender);
    }

    /**
     * May be null, and then the end of a press is not reported.
     */
    private CancelListener cancelListener;

    private void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
    }

    /**
     * UP and CANCEL both count, so the listener hears about a press that ends normally and one
     * that is interrupted.
     */
    private void handleTouchEnd(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_CANCEL)
                || (event.getAction() == MotionEvent.ACTION_UP)) {
            notifyCancel();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            notifyCancel();
        }
        return super.onKeyUp(keyCode, event);
    }

    public LongClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouchEnd(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        handleTouchEnd(event);
        return super.onTrackballEvent(event);
    }

}
