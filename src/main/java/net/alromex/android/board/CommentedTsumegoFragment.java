/*
 * Specializes the tsumego board fragment for a layout with a title line and a solved marker.
 * onCreateView inflates the commented board layout, puts the tsumego tool row into its button row
 * and fills the inherited button fields from it. After every capture-count update the title gets
 * the current status text, and the solved marker is shown or hidden from the state's solved flag.
 */
package net.alromex.android.board;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.alromex.hactarLite.R;
import net.alromex.sgf.Node;

public class CommentedTsumegoFragment extends TsumegoBoardFragment {

    protected TextView commentedTitleView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Creation failures are logged under the AlroMex tag, then rethrown unchanged.
        try {
            super.onActivityCreated(savedInstanceState);
            // The title view is looked up only after super.onActivityCreated, so it stays null
            // until then; updateStatus writes into it without a null check.
            commentedTitleView = (TextView) getView().findViewById(R.id.commented_board_title);
        } catch (RuntimeException e) {
            Log.w("AlroMex", "TsumegoFrag.onCreate", e);
            throw e;
        }
    }

    @Override
    protected void updateCaptureCounts() {
        super.updateCaptureCounts();
        // Skips the title and solved-marker update until a tsumego is loaded and a board is bound.
        if (tsumegoLogic==null || game==null || board==null)
            return;
        Node node = getCurrentNode();
        // With a null detail view, updateStatus leaves out the hint text.
        updateStatus(node, commentedTitleView, null);
        boolean isSolved = tsumegoState.isTsumegoSolved();
        getView().findViewById(R.id.commented_solved).setVisibility(isSolved ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(R.layout.comment_board_interactive, container, false);
        // Passing true attaches the tool buttons inside commented_button_row, so the lookups below
        // find them in mainLayout.
        inflater.inflate(R.layout.comment_tools_tsumego,
                (ViewGroup)mainLayout.findViewById(R.id.commented_button_row), true);

        backButton = (ImageButton) mainLayout.findViewById(R.id.commented_back);
        restartButton = (ImageButton) mainLayout.findViewById(R.id.commented_restart);
        showSolutionButton = (ImageButton) mainLayout.findViewById(R.id.commented_show_solution);
        addMoveButton = (FloatingActionButton) mainLayout.findViewById(R.id.commented_add_move);
        return mainLayout;
    }

}
