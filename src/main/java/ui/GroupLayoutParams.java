/*
 * Sizes a child for a group that places it itself; both constructors pass their arguments straight
 * to ViewGroup.LayoutParams.
 */
package ui;

import android.view.ViewGroup;

/**
 * Layout parameters of a child whose place in its group is set by the group itself (a diagram slot
 * of the comment flow): only its width and height are kept.
 */
public class GroupLayoutParams extends ViewGroup.LayoutParams {

    public GroupLayoutParams(int width, int height) {
        super(width, height);
    }

    public GroupLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
