/*
 * Runs a tsumego board screen around a TsumegoLogic and a TsumegoState taken from a CursorHolder
 * session. loadTsumego builds a DiagramCursor, then either restores a pending saved state or
 * creates a fresh one. Every handler shares that logic and state: one click listener routes the
 * buttons to the solution, free-browse and navigation actions. Each action asks the logic to
 * change the state, refreshes the board and calls updateCaptureCounts, which calls updateInfo to
 * set the buttons. onSaveInstanceState stores the state as a string, and onViewCreated reads it
 * into pendingState, so onViewCreated must run before loadTsumego for the restore to apply.
 */
package net.alromex.android.board;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Map;
import java.util.Set;

import app.diagram.DiagramCursor;
import app.problems.CursorHolder;
import net.alromex.android.AlroMex;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueComment;
import net.alromex.tsumego.TsumegoLogic;
import net.alromex.tsumego.TsumegoState;

public class TsumegoBoardFragment extends AbstractDiagramBoard {

    /**
     * Bundle key for the string returned by TsumegoLogic.saveState.
     */
    private final static String TS_STATE = "tsumego.solving.state";

    protected CursorHolder tsumegoSession;
    protected TsumegoLogic tsumegoLogic;
    protected TsumegoState tsumegoState;
    /**
     * loadTsumego consumes and clears it, so a saved state is applied only to the first load after
     * recreation.
     */
    String pendingState; // used to store temporary saved state after restarting the activity

    protected ImageButton backButton;
    protected ImageButton restartButton;
    protected ImageButton showSolutionButton;
    protected FloatingActionButton addMoveButton;
    protected ImageButton freeBrowseButton;

    /**
     * One listener serves all five buttons and picks the action by comparing the clicked view by
     * identity; clicks are ignored while the cursor has no game.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getCursor().getGame() == null)
                return;
            if (view == showSolutionButton) {
                toggleSolution();
            } else if (view == addMoveButton) {
                finishTsumego();
            } else if (view == backButton) {
                goBack();
            }else if (view == restartButton) {
                restartTsumego();
            } else if (view == freeBrowseButton) {
                toggleFreeBrowse();
            }
        }
    };

    /**
     * Supplies the logic's markings for the current state; it returns null before a tsumego is
     * loaded or when there is no current node, and never supplies marks.
     */
    BoardView2.ExtraDisplayProvider extraDisplay = new BoardView2.ExtraDisplayProvider() {
        @Override
        public Map<BoardPosition, Integer> getNavigationSymbols(Node currentNode) {
            if (tsumegoLogic == null || currentNode==null) {
                return null;
            }
            return tsumegoLogic.getMarkings(tsumegoState);
        }

        @Override
        public Set<BoardPosition> getMarks(Node currentNode) {
            return null;
        }
    };

    private void restoreTsumegoMode() {
        // restores Show Solution or Free Browsing modes, or resets a starting state
        if (tsumegoState==null) {
            return;
        }
        // Show-solution takes precedence over free browse, and showMessages is false so replaying
        // a mode shows no toast; the logic is used unchecked because the state is only set after
        // the logic.
        if (tsumegoState.isShowCorrect()) {
            setShowSolution(tsumegoState.isShowCorrect(), false);
        } else if (tsumegoState.isFreeBrowse()) {
            setFreeBrowse(tsumegoState.isFreeBrowse(), false);
        } else if (tsumegoState.isStarting()) {
            tsumegoLogic.resetState(tsumegoState);
        }
    }

    private void setTrophyVisible(boolean visible) {
        View trophyLayout = getView().findViewById(R.id.trophy_layout);
        // Layouts without a trophy_layout skip the trophy entirely.
        if (trophyLayout==null) {
            return;
        }
        trophyLayout.setVisibility(visible ?View.VISIBLE:View.GONE);
        if (!visible)
            return;

        ((TextView)trophyLayout.findViewById(R.id.trophy_text)).setText(AlroMex.getInstance().getTrophyText());

        // The animators are loaded fresh on each show; the arrival animation targets the trophy
        // layout, the sparkle targets its own view, and both run together.
        AnimatorSet sparkleAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.trophy_sparkle);
        AnimatorSet trophyArrive = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.trophy_arrive);
        sparkleAnim.setTarget(getView().findViewById(R.id.trophy_sparkle));
        trophyArrive.setTarget(getView().findViewById(R.id.trophy_layout));

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(trophyArrive, sparkleAnim);
        animSet.start();
    }

    @Override
    protected void updateCaptureCounts() {
        super.updateCaptureCounts();
        // updateInfo runs only once a tsumego is loaded and a game is present.
        if (tsumegoLogic==null || game==null) {
            return;
        }
        updateInfo();
    }

    /**
     * Returns null until loadTsumego has set the logic.
     */
    protected BoardArea getFixedArea(){
        if (tsumegoLogic == null) {
            return null;
        }
        return tsumegoLogic.getBoardArea();
    }

    protected void updateFixedArea(){
        if (board != null) {
            board.setFixedArea(getFixedArea());
            board.cancelInput(2);
        }
    }

    @Override
    protected void updateInfo() {
        if (board == null || tsumegoLogic == null) {
            return;
        }

        // The add-move button needs two things: the board must hold a move position for the side
        // to play, and the logic must report that the solution is showing. If either is false the
        // button is hidden but keeps its layout space.
        int color = getNextColor();
        boolean activeMove = board.getMovePosition(color, false) != null;
        if (activeMove) {
            activeMove = tsumegoLogic.isShowingSolution(tsumegoState);
        }

        if (addMoveButton!=null) {
            addMoveButton.setVisibility(activeMove ? View.VISIBLE : View.INVISIBLE);
        }

        if (backButton!=null) {
            // Back is enabled only once the state counts as solved, and restart only once it
            // counts as finished.
            backButton.setEnabled(tsumegoLogic.isSolved(tsumegoState));
        }
        if (restartButton!=null) {
            restartButton.setEnabled(tsumegoLogic.isFinished(tsumegoState));
        }
        if (showSolutionButton != null) {
            // A mode button is hidden when the logic disallows its browse mode, and its selected
            // look follows the current mode.
            showSolutionButton.setVisibility(tsumegoLogic.isBrowseAllowed(TsumegoLogic.BrowseMode.SHOW_SOLUTION) ?
                    View.VISIBLE : View.INVISIBLE);
            showSolutionButton.setSelected(tsumegoState.isShowingCorrect());
        }
        if (freeBrowseButton != null) {
            freeBrowseButton.setVisibility(tsumegoLogic.isBrowseAllowed(TsumegoLogic.BrowseMode.FREE_BROWSE) ?
                    View.VISIBLE : View.INVISIBLE);
            freeBrowseButton.setSelected(tsumegoState.isFreeBrowse());
        }
    }

    private void bindClickListener(View v) {
        if (v!=null) {
            v.setOnClickListener(buttonClickListener);
        }
    }

    protected String translateNodeName(String nodeName) {
        return tsumegoLogic.localize(nodeName);
    }

    /**
     * Chooses one status text by priority: free browse, then phase solved (which also shows the
     * trophy), wrong, solution shown, and otherwise the logic's play state. The trophy is hidden
     * first, so it stays only while solved. A node name on the node's value comment then overrides
     * that text, and the detail view gets the logic's hint.
     */
    protected void updateStatus(Node node, TextView statusView, TextView detailView) {

        setTrophyVisible(false);
        if (isFreeBrowsing()) {
            statusView.setText(R.string.tsumego_status_free_browse);
            if (detailView!=null) {
                detailView.setText("");
            }
        } else if (tsumegoState.isPhaseSolved()) {
            statusView.setText(R.string.tsumego_status_solved);
            setTrophyVisible(true);
        } else if (tsumegoState.isWrong()) {
            statusView.setText(R.string.tsumego_status_refuted);
        } else if (tsumegoState.isShowCorrect()) {
            statusView.setText(R.string.tsumego_status_solution);
        } else {
            int textID = 0;
            switch (tsumegoLogic.getPlayState(tsumegoState)) {
                case SHOW_MOVE_ORDER_BLACK:
                    textID = R.string.tsumego_show_order_black;
                    break;
                case SHOW_MOVE_ORDER_WHITE:
                    textID = R.string.tsumego_show_order_white;
                    break;
                case BLACK_TO_PLAY:
                    textID = R.string.tsumego_status_black;
                    break;
                case WHITE_TO_PLAY:
                    textID = R.string.tsumego_status_white;
                    break;
                case SELECT_CONTINUATION_BLACK:
                    textID = R.string.tsumego_select_best_black;
                    break;
                case SELECT_CONTINUATION_WHITE:
                    textID = R.string.tsumego_select_best_white;
                    break;
                default:
                    break;
            }
            // Play states not listed leave the previous text in place.
            if (textID!=0) {
                statusView.setText(textID);
            }
        }
        ValueComment valueComment = node.getValueComment();
        if (valueComment != null) {
            String nodeName = valueComment.getNodeName();
            // An empty name keeps the status text; a name such as " Ko " is trimmed to "Ko" and
            // then passed to the logic's localize.
            if (nodeName != null && nodeName.length() > 0) {
                statusView.setText(translateNodeName(nodeName.trim()));
            }
        }
        if (detailView!=null) {
            String hint = tsumegoLogic.getHint(tsumegoState);
            detailView.setText(hint);
        }
    }

    protected int getNextColor() {
        return cursor.getNextMoveColor();
    }

    public boolean isFreeBrowsing() {
        return tsumegoState.isFreeBrowse();
    }

    public void finishTsumego() {
        tsumegoSession.applyMove(this, tsumegoState, board);
    }

    /**
     * Wraps the game and starting node in a new session, so the previous session, logic and state
     * are all replaced.
     */
    public void loadGame(Game game, Node startingNode, boolean studyMode) {
        CursorHolder session = new CursorHolder(game, startingNode);
        loadTsumego(session, studyMode);
    }

    public void loadTsumego(CursorHolder session, boolean studyMode) {
        // studyMode restarts the problem after loading
        this.tsumegoSession = session;
        tsumegoLogic = session.getLogic();
        tsumegoState = null;
        DiagramCursor cursor = new DiagramCursor();
        cursor.setGame(tsumegoLogic.getGame());

        // pendingState is set only in onViewCreated from a saved bundle; without it a fresh state
        // is created on the new cursor.
        if (pendingState != null) {
            tsumegoState = tsumegoLogic.restoreState(cursor, pendingState);
            pendingState = null;
        } else {
            tsumegoState = tsumegoLogic.createState(cursor);
        }

        setCursor(cursor);
        if (studyMode) {
            restartTsumego();
        }
        // Runs after the optional restart and any state restore, so a saved show-solution or
        // free-browse mode is applied to the loaded state.
        restoreTsumegoMode();
        // The fixed area is pushed again because the new logic supplies its own board area.
        updateFixedArea();
        updateIfAttached();
    }

    public void toggleSolution() {
        setShowSolution(!tsumegoState.isShowingCorrect(), true);
    }

    public void setShowSolution(boolean show, boolean showMessages) {
        // Nothing happens before a tsumego is loaded. The logic is updated even without a board,
        // but the toasts, refresh and status update need one.
        if (tsumegoState==null || tsumegoLogic == null) {
            return;
        }
        tsumegoLogic.handleCorrectMove(tsumegoState, show);
        if (board != null) {
            if (show) {
                if (showMessages) {
                    Toast.makeText(getActivity(), R.string.tsumego_solution_visible, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (showMessages) {
                    Toast.makeText(getActivity(), R.string.tsumego_solution_invisible, Toast.LENGTH_SHORT).show();
                }
            }
            board.refresh();
            updateCaptureCounts();
        }
    }

    public void toggleFreeBrowse() {
        setFreeBrowse(!isFreeBrowsing(), true);
    }

    public void goBack() {
        if (cursor != null && tsumegoLogic != null) {
            tsumegoLogic.isAwaitingMove(tsumegoState);
        }
    }

    public void restartTsumego() {
        if (tsumegoState != null && tsumegoLogic != null) {
            tsumegoLogic.isOngoing(tsumegoState);
        }
    }

    public void setFreeBrowse(boolean enable, boolean showMessages) {

        // Show-solution is turned off before every free-browse change. Unlike setShowSolution
        // there is no null guard, so a tsumego must already be loaded.
        tsumegoLogic.handleCorrectMove(tsumegoState, false);
        if (board != null) {
            if (enable) {
                // The toast appears only when handleWrongMove returns true.
                boolean isWrongMove = tsumegoLogic.handleWrongMove(tsumegoState, true);
                if (isWrongMove && showMessages) {
                    Toast.makeText(getActivity(), R.string.tsumego_browse_visible, Toast.LENGTH_SHORT).show();
                }
            } else {
                restartTsumego();
                if (showMessages) {
                    Toast.makeText(getActivity(), R.string.tsumego_browse_invisible, Toast.LENGTH_SHORT).show();
                }
            }
            board.refresh();
            updateCaptureCounts();
        }
    }

    /**
     * stats needs at least four entries, which dialogStatsInit reads by index.
     */
    void showStatsDialog(String[] stats) {
        ConfirmDialog.DialogBuilder bld = new ConfirmDialog.DialogBuilder();
        bld.setIcon(R.drawable.ic_launcher);
        bld.setTitle(R.string.tsumego_stats_title);
        bld.setPositiveButton(this, R.string.dialog_close, null);
        bld.setViewInitializer(this, "dialogStatsInit");
        bld.setData(stats);
        ConfirmDialog dialog = bld.build();
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    // looked up by name as the stats dialog's view initializer
    public View dialogStatsInit(ConfirmDialog d) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.tsumego_stats, null);
        // The array comes from setData in showStatsDialog; indexes 0 to 3 are the current name and
        // the total, visited and solved counts.
        String[] stats = (String[])d.getData();
        ((TextView)v.findViewById(R.id.tsumego_stats_current_name)).setText(stats[0]);
        ((TextView)v.findViewById(R.id.tsumego_stats_total_count)).setText(stats[1]);
        ((TextView)v.findViewById(R.id.tsumego_stats_visited_count)).setText(stats[2]);
        ((TextView)v.findViewById(R.id.tsumego_stats_solved_count)).setText(stats[3]);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Nothing is saved before a tsumego is loaded, so pendingState stays null after
        // recreation.
        if (tsumegoLogic != null)
            bundle.putString(TS_STATE, tsumegoLogic.saveState(tsumegoState));
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Views are bound before the listeners so the button fields are set; bindClickListener
        // skips any button the layout lacks.
        setBoard((Board) getView().findViewById(R.id.board));
        bindViews(getView());

        bindClickListener(backButton);
        bindClickListener(addMoveButton);
        bindClickListener(showSolutionButton);
        bindClickListener(restartButton);
        bindClickListener(freeBrowseButton);

        if (savedState != null) {
            pendingState = savedState.getString(TS_STATE);
        }

        // The extra display provides the logic's markings, while the board's own variation display
        // is turned off.
        board.setExtraDisplay(extraDisplay);
        board.setShowVariations(false);
        // These repeat steps of loadTsumego and do nothing useful before a load, so the board
        // picks up the area and mode whichever of the two runs last.
        updateFixedArea();
        restoreTsumegoMode();
    }

    @Override
    public void onPointReleased(int x, int y) {
        handlePointReleased();
    }

    @Override
    public void onPointMoved(int x, int y) {
        finishTsumego();
    }

}
