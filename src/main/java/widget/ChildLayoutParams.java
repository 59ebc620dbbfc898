/*
 * Adds nothing to GroupLayoutParams: it gives the diagram slots a type of their own and passes
 * width and height straight up.
 */
package widget;

import android.view.ViewGroup;

import ui.GroupLayoutParams;

/**
 * Layout parameters that CommentedGameView gives its children, the diagram slots.
 */
public class ChildLayoutParams extends GroupLayoutParams {

    public ChildLayoutParams(int width, int height) {
        super(width, height);
    }

    public ChildLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
