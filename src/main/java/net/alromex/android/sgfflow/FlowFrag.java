/*
 * Hosts a CommentedGameView inside a ScrollView and keeps the scroll position tied to a chosen
 * game node. The cursor and node may arrive before or after the fragment has views: the setters
 * store them and act at once only while the fragment is added, and onResume applies the stored
 * cursor again, so early values take effect on resume. getCurrentNode goes the other way, mapping
 * the current scroll offset back to a node.
 */
package net.alromex.android.sgfflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cursor.GameCursor;
import net.alromex.android.util.BaseFragment;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Node;

/**
 * Fragment showing game comments one after another. This is a wrapper for
 * CommentedGameView.
 */

public class FlowFrag extends BaseFragment {

    /**
     * Null until setCursor; while null, applyCursor and scrollToComment do nothing.
     */
    protected GameCursor cursor;
    protected CommentedGameView gameView;
    protected ScrollView scrollView;
    protected Node node;

    public FlowFrag() {
    }

    private void applyCursor() {
        if (cursor != null) {
            gameView.setCursor(cursor);
            gameView.setOptions(getDisplayOptions());
            scrollToComment();
        }
    }

    /**
     * Runs only with a node, a cursor and a created view; the offset lookup is posted to run after
     * the current UI work, such as layout started by setCursor, and the view is checked again
     * inside because the fragment may lose it before the task runs.
     */
    private void scrollToComment() {
        if (node == null || cursor == null) {
            return;
        }
        View root = getView();
        if (root == null) {
            return;
        }
        root.post(new Runnable() {
            @Override
            public void run() {
                double h = gameView.getCommentOffset(node);
                View v = getView();
                if (v != null) {
                    ScrollView sv =
                            (ScrollView) v.findViewById(R.id.comment_flow_scroll);
                    if (scrollView != null) {
                        scrollView.scrollTo(0, (int) h);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the node whose comment sits at the current top scroll offset; null before onCreateView
     * has set scrollView.
     */
    public Node getCurrentNode() {
        Node res = null;
        if (scrollView != null) {
            int y = scrollView.getScrollY();
            res = gameView.getNodeAtOffset(y);
        }
        return res;
    }
    
    public void setCursor(GameCursor cursor) {
        this.cursor = cursor;
        if (isAdded()) {
            applyCursor();
        }
    }
    
    public void setNode(Node node) {
        this.node = node;
        if (isAdded()) {
            scrollToComment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.comment_flow, container, false);
        scrollView = (ScrollView)
                v.findViewById(R.id.comment_flow_scroll);
        gameView = (CommentedGameView) v.findViewById(R.id.comment_group);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a cursor that was set while the fragment was detached once it resumes.
        applyCursor();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
