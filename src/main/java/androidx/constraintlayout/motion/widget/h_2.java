package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.i_2;

/**
 * A helper whose progress can be set by a method call and is passed on to its views.
 */
public class h_2 extends ConstraintHelper implements MotionLayout.TransitionListener{
    private boolean q=false;
    private boolean p=false;

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);

        if (attrs != null) {
            // Attributes that are absent keep the false defaults of p and q.
            TypedArray a = getContext().obtainStyledAttributes(attrs, i_2.B6);
            final int indexCount = a.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                final int attr = a.getIndex(i);

                if (attr == i_2.D6) {
                    // Read back through v().
                    p = a.getBoolean(attr, p);

                }
                else if (attr == i_2.C6) {
                    // Read back through u().
                    q = a.getBoolean(attr,q);

                }
            }
            // Required once reading is done, because TypedArray instances are pooled.
            a.recycle();
        }
    }


    protected View[] s;


    /**
     * The current progress
     */
    private float r;

    /**
     * Sets the progress and passes it on to the views
     * @param progress the new progress
     */
    public void setProgress(float progress) {
        // Stored before dispatch so getProgress returns it even when there are no views to update.
        this.r = progress;
        if (mCount > 0) {
            // The parent must be a ConstraintLayout, or this cast throws. The views are looked up
            // again on every call.
            s = getViews((ConstraintLayout)getParent());
            for (int i = 0; i < mCount; i++) {
                View view = s[i];
                x(view,progress);
            }
        }
        else {
            // Without referenced views, the progress goes to every sibling that is not itself such a helper.
            ViewGroup par = (ViewGroup) getParent();
            int cnt = par.getChildCount();
            for (int i = 0; i < cnt; i++) {
                final View child = par.getChildAt(i);
                // Skips other helpers and this one, so progress is never passed to a helper.
                if (child instanceof h_2) {
                    continue;
                }
                x(child, progress);
            }
        }
    }

    /**
     * Returns the current progress
     */
    public float getProgress() {
        return r;
    }

    /**
     * Applies the progress to a single view; does nothing here.
     */
    public void x(View v, float progress) {

    }
    /**
     * Hook for drawing on the canvas; does nothing here.
     * @param canvas the canvas to draw on
     */
    public void w(Canvas canvas) {

    }

    public boolean t() {
        return false;
    }

    @Override
    public void onTransitionStarted(MotionLayout layout, int startId, int endId) {
    }

    @Override
    public void onTransitionChange(MotionLayout layout, int startId, int endId,
                                   float progress) {
    }

    @Override
    public void onTransitionCompleted(MotionLayout layout, int currentId) {
    }

    public boolean u() {
        return q;
    }
    public boolean v() {
        return p;
    }

    protected h_2() {
        super(null);
    }
}
