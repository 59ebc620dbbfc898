/*
 * Adds the problem-solving display to the tsumego board: a status line, a comment line and an
 * animated view whose displayed child shows the next color to play. Each capture-count refresh
 * with a loaded problem also updates the status and advances the solved or refuted counter in
 * tsumegoState. It notifies the SolveListener the first time either state is reached. The fixed
 * area is widened toward a square inside the board, and the screen is kept on by default.
 */
package net.alromex.android.board;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.problems.CursorHolder;
import net.alromex.android.AlroMex;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;

/**
 * Tsumego class - an instance of {@link BoardFrag} that contains
 * additional functionality related to solving the tsumegos.
 */
public class TsumegoFrag extends TsumegoBoardFragment {

    /**
     * Called from updateCaptureCounts, and only while the matching counter in tsumegoState is
     * still zero.
     */
    public interface SolveListener {

        void onSolved();
        void onRefuted();
    }


    /** Shows the color of the next move. */
    protected ViewAnimator nextView;
    /**
     * View showing status of the last player action.
     */
    protected TextView statusView;
    /**
     * View showing comment to the last player move.
     */
    protected TextView commentView;

    protected Animation colorInAnim;
    protected Animation colorInLongAnim;
    protected Animation colorOutAnim;

    protected SolveListener solveListener;

    // Grows the area towards a square, staying inside the board.
    private BoardArea expandToSquare(Game game, BoardArea a) {

        int lowX = a.getLowX();
        int lowY = a.getLowY();
        int highX = a.getHighX();
        int highY = a.getHighY();

        // Widens x one step left, then one step right, on each pass until the width matches the
        // height or the area spans the board. Example on a 19-wide board: x 5..7 with y 2..8
        // becomes x 4..8, then 3..9, a width of 6 matching the height of 6.
        while (highX - lowX < highY - lowY) {
            // Stops once both edges touch the board, so a tall area on a narrow board stays tall.
            if (lowX == 0 && highX >= game.getXSize() - 1) {
                break;
            }
            if (lowX > 0) {
                lowX--;
            }
            // Checked again because the left step alone may have evened the sides.
            if (highX - lowX < highY - lowY
                    && highX < game.getXSize() - 1) {
                highX++;
            }
        }
        // The same growth applies to the height when the area is wider than tall; at most one of
        // the two loops does any work.
        while (highY - lowY < highX - lowX) {
            if (lowY == 0 && highY >= game.getYSize() - 1) {
                break;
            }
            if (lowY > 0) {
                lowY--;
            }
            if (highY - lowY < highX - lowX
                    && highY < game.getYSize() - 1) {
                highY++;
            }

        }

        return BoardArea.getArea(lowX, lowY, highX, highY);
    }

    private void updateMenuForGame(Menu menu) {
        // With no game, every item is disabled before updateMenu adjusts them.
        setMenuEnabled(menu, game != null);
        updateMenu(menu);
        
    }

    /**
     * Makes sure the fixed area is square.
     */
    @Override
    protected
    BoardArea getFixedArea() {

        BoardArea a = super.getFixedArea();
        if (a != null) {
            // Needs game to be set whenever the inherited area is non-null, since the board size
            // bounds the growth.
            a = expandToSquare(game, a);
        }
        return a;
    }

    @Override
    public void loadTsumego(CursorHolder ch, boolean freeBrowsing) {

        // Jumps to child 0 with no out animation, then arms the long fade for the first color
        // change after loading; updateCaptureCounts switches to the short fade after that change.
        nextView.setOutAnimation(null);
        nextView.setDisplayedChild(0);
        nextView.setInAnimation(colorInLongAnim);

        super.loadTsumego(ch, freeBrowsing);
    }

    public TsumegoFrag() {

        super();
        // Enables the keep-screen-on option, so BoardFrag follows the AlroMex setting for this
        // fragment.
        setKeepScreenOn(true);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Displays the capture counts, the status of the problem and the color
     * of the next move.
     */
    @Override
    protected void updateCaptureCounts() {

        super.updateCaptureCounts();

        // Status and color need a loaded problem and a board; until then only the counts change.
        if (tsumegoLogic == null || game == null || board == null) {
            return;
        }

        updateStatus(getCurrentNode(), statusView, commentView);

        // Solved and wrong states show child 0, free browsing keeps the current child, and
        // otherwise the cursor's next move color picks the child.
        int child = 0;
        if (isFreeBrowsing()) {
            child = nextView.getDisplayedChild();
        } else if (tsumegoState.isTsumegoSolved()) {
            // The counters grow on every refresh while the state lasts, so the listener is called
            // only on the first refresh, when the count is still 0.
            if (tsumegoState.getSolvedCounter() == 0 && solveListener != null) {
                solveListener.onSolved();
            }
            tsumegoState.setSolvedCounter(tsumegoState.getSolvedCounter() + 1);
        } else if (tsumegoState.isWrong()) {
            if (tsumegoState.getRefutedCounter() == 0 && solveListener != null) {
                solveListener.onRefuted();
            }
            tsumegoState.setRefutedCounter(tsumegoState.getRefutedCounter() + 1);
        } else {
            child = cursor.getNextMoveColor();
        }

        // The out animation is set before the switch and the short in animation only after it, so
        // a long fade armed by loadTsumego still plays for this switch.
        nextView.setOutAnimation(colorOutAnim);
        if (child != nextView.getDisplayedChild()) {
            nextView.setDisplayedChild(child);
        }
        nextView.setInAnimation(colorInAnim);
    }

    @Override
    public
    void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflateMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private
    void inflateMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.tsumego_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tsumego_board, container, false);
        // These button fields come from the superclass and are filled here, before onViewCreated
        // runs.
        addMoveButton =
                (FloatingActionButton) v.findViewById(R.id.tsumego_add_move);
        backButton =
                (ImageButton) v.findViewById(R.id.tsumego_back);
        showSolutionButton =
                (ImageButton) v.findViewById(R.id.tsumego_show_solution);
        freeBrowseButton =
                (ImageButton) v.findViewById(R.id.tsumego_free_explore);
        restartButton =
                (ImageButton) v.findViewById(R.id.tsumego_restart);
        return v;
    }

    @Override
    public
    void onPrepareOptionsMenu(Menu menu) {

        updateMenuForGame(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public
    void onResume() {

        // The start prompt appears whenever the fragment resumes with no game loaded.
        if (game == null) {
            showStartDialog();
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        try {

            statusView = (TextView) getView().findViewById(R.id.tsumego_status);
            commentView = (TextView) getView().findViewById(R.id.tsumego_comment);
            nextView =
                    (ViewAnimator) getView().findViewById(R.id.tsumego_next);
            colorInLongAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.tsumego_color_in_long);
            colorInAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.tsumego_color_in);
            colorOutAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.tsumego_color_out);
            // At the minimum animation level, the long first fade is replaced by the short one.
            if (AlroMex.getBoardAnimationMode() == AnimationLevel.MIN) {
                colorInLongAnim = colorInAnim;
            }
            nextView.setInAnimation(colorInLongAnim);
        } catch (RuntimeException ex) {
            // Logged and rethrown, so a missing view or animation still fails, with a trace under
            // the "AlroMex" tag.
            Log.w("AlroMex", "TsumegoFrag.onCreate", ex);
            throw ex;
        }
    }

    protected
    void showStartDialog() {

        // Shown through showErrorDialog, so it carries the interrupt button.
        showErrorDialog(R.string.tsumego_start_title, R.string.tsumego_start_message);
    }

    @Override
    public
    void openHelp() {

        openHelpTopic("help_tsumego");
    }

    public
    void setSolveListener(SolveListener solveListener) {
        this.solveListener = solveListener;
    }
}
