/*
 * Pairs the board fragment shown for one diagram with the container view it lives in;
 * CommentTreeLayout measures and places that container through getContainer.
 */
package net.alromex.android.sgfflow;

import android.view.View;

import net.alromex.android.board.BoardFrag;

public class DiagramSlot  {

    private final BoardFrag fragment;
    private final View container;
    private final boolean detached;

    DiagramSlot(BoardFrag fragment, View container, boolean detached) {
        this.fragment = fragment;
        this.container = container;
        this.detached = detached;
    }

    View getContainer() {
        return container;
    }

}
