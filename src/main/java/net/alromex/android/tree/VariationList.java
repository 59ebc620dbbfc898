/*
 * Rebuilds its buttons from scratch on every cursor event: a game change, a current node change or
 * a current path change. Each continuation of the current node gets a NodeIcon button. Through the
 * selection listener, a tap selects that continuation and a long press asks to move it from index
 * i to i - 1. The listener receives the parent node and the two indices and does the reordering
 * itself. After each rebuild, the attached scroll view, if set, returns to the start.
 */
package net.alromex.android.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.diagram.DiagramCursor;
import graphics.NodeIcon;
import net.alromex.android.util.HorizontalScrollViewFocused;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.GameCursorListener;

/**
 * A row with one button for each continuation of the cursor's current node: the main one first,
 * then the variations. A tap selects the continuation; a long press moves it one place forward.
 */
public class VariationList extends LinearLayout {

    public interface SelectionListener {
        void onVariationMoved(Node node, int from, int to);

        void onVariationSelected(Node node);
    }

    private DiagramCursor cursor;
    private SelectionListener selectionListener;
    private HorizontalScrollViewFocused scroll;
    private final GameCursorListener cursorListener = new GameCursorListener() {
        @Override
        public void gameChanged(Game newGame) {
            refresh();
        }

        @Override
        public void currentNodeChanged(Node oldNode, Node newNode) {
            refresh();
        }

        @Override
        public void currentPathChanged(List<Node> oldCurrentPath, List<Node> newCurrentPath) {
            refresh();
        }
    };

    public VariationList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setScroll(HorizontalScrollViewFocused scroll) {
        this.scroll = scroll;
    }

    public void setCursor(DiagramCursor newCursor) {
        if (cursor != null) {
            cursor.removeChangeListener(cursorListener);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.addChangeListener(cursorListener);
        }
        refresh();
    }

    /**
     * One button a continuation; none when the node has fewer than two.
     */
    void refresh() {
        removeAllViews();
        if (cursor == null || cursor.getGame() == null || cursor.getCurrentNode() == null) {
            return;
        }
        Node parent = cursor.getCurrentNode();
        // A copy of the continuations; button i stands for the entry at index i, and that index is
        // what a long press reports.
        List<Node> continuations = new ArrayList<>(parent.getContinuations());
        // With one continuation or none the row stays empty, since there is nothing to choose
        // between.
        if (continuations.size() < 2) {
            return;
        }
        for (int i = 0; i < continuations.size(); i++) {
            final Node node = continuations.get(i);
            final int index = i;
            ImageButton button = new ImageButton(getContext());
            button.setImageDrawable(new NodeIcon.Builder(getContext()).setNode(node).setCursor(cursor).build());
            button.setOnClickListener(v -> {
                if (selectionListener != null) {
                    selectionListener.onVariationSelected(node);
                }
            });
            button.setOnLongClickListener(v -> {
                // The first button cannot move further forward, so index 0 is ignored; for
                // example, a long press on the third button reports a move from 2 to 1.
                if (selectionListener != null && index > 0) {
                    selectionListener.onVariationMoved(parent, index, index - 1);
                }
                // The long press is always consumed, even when ignored, so no tap follows it.
                return true;
            });
            addView(button);
        }
        if (scroll != null) {
            // Scrolls back to the start, where the first continuation sits.
            scroll.scrollTo(0, 0);
        }
    }
}
