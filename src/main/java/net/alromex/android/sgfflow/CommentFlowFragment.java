/*
 * Shows a game's comments in a scrolling CommentedGameView and keeps a DiagramCursor in step with
 * the scroll position in both directions. The host hands in the cursor and the node to show
 * through setGameCursor and setCurrentNode. Before the fragment is resumed those values only wait,
 * and onResume then calls loadGameIfReady, which binds the view to the cursor and scrolls to the
 * node. Scrolling the view maps the scroll offset back to a node and moves the cursor there, but
 * only while the cursor still holds the game captured in setGameCursor.
 */
package net.alromex.android.sgfflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.diagram.DiagramCursor;
import net.alromex.android.util.BaseFragment;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;

public class CommentFlowFragment extends BaseFragment {

    protected CommentedGameView commentGameView;
    protected DiagramCursor gameCursor;
    protected Game currentGame;
    protected Node currentNode;
    protected ScrollView scrollView;

    /**
     * does nothing unless all ready
     */
    private void loadGameIfReady() {
        if (gameCursor != null) {
            // A view that already reports a cursor is left as it is, so repeated onResume calls
            // neither rebind the game nor attach its fragments again.
            if (commentGameView.getCursor() == null) {
                commentGameView.setCursorAndGame(gameCursor,currentGame);
                commentGameView.attachToFragment(getChildFragmentManager());
                scrollToNode();
            }
        }
    }

    private void onScrollChanged(View view, int i, int i1, int i2, int i3) {
        // Scroll events that arrive after the cursor has moved to another game are ignored, so a
        // layout for the old game cannot move the cursor.
        if (currentGame == gameCursor.getGame()) {
            Node node = getNodeAtScroll();
            gameCursor.setCurrentLocation(node);
        }
    }

    private void scrollToNode() {
        if (gameCursor == null || currentNode == null) {
            return;
        }
        // Posting to the view queue runs the scroll after the work now running on the UI thread,
        // such as the layout that follows binding the cursor.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The node's offset is cut to an int for scrollTo, and x stays 0 because only
                // vertical scrolling is used.
                double scrollPos = commentGameView.getNodeHeight(currentNode);
                View view = getView();
                if (view != null) {
                    ScrollView flowScroll = (ScrollView) view.findViewById(R.id.comment_flow_scroll);
                    if (scrollView != null) {
                        scrollView.scrollTo(0, (int) scrollPos);
                    }
                }
            }
        });
    }

    /**
     * Returns null until onCreateView has set scrollView; otherwise commentGameView.getNode maps
     * the current vertical scroll offset to a node.
     */
    public Node getNodeAtScroll() {
        if (scrollView != null) {
            int y = scrollView.getScrollY();
            return commentGameView.getNode(y);
        }
        return null;
    }

    public void setGameCursor(DiagramCursor gameCursor) {
        this.gameCursor = gameCursor;
        // The game is captured here so onScrollChanged can tell whether the cursor has since
        // switched games.
        currentGame = gameCursor.getGame();
        // Values set before isResumed() holds are kept and applied from onResume through loadGameIfReady.
        if (isResumed()) {
            loadGameIfReady();
        }
    }

    public void setCurrentNode(Node node) {
        currentNode = node;
        // As with the cursor, a node set before resume is scrolled to later by loadGameIfReady.
        if (isResumed()) {
            scrollToNode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.comment_flow, container, false);

        scrollView = root.findViewById(R.id.comment_flow_scroll);
        commentGameView = root.findViewById(R.id.comment_group);
        // Every scroll change is passed to onScrollChanged, so the cursor follows the text the
        // user is reading.
        scrollView.setOnScrollChangeListener((view,i,i2,i3, i4) -> onScrollChanged(view, i, i2, i3, i4));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadGameIfReady();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
