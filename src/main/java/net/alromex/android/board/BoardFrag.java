/*
 * Binds one game, reached through a DiagramCursor, to a Board view and to the player, rank and
 * capture labels. setCursor attaches navigation and mode listeners to the cursor and calls
 * setGame, which moves the undo and change listeners onto that game and reads its atarigo capture
 * target. Listener events are passed to protected hooks, most of them empty, that subclasses
 * override. Game-info edits go through GameinfoEditAct, launched for a result, and are written
 * back with a committed GameEditor. bindViews connects the cursor to the views, and onDestroyView
 * disconnects it.
 */
package net.alromex.android.board;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.diagram.CursorListener;
import app.diagram.DiagramCursor;
import net.alromex.android.AlroMex;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.gameinfo.GameinfoEditAct;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.GameUndoListener;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursorListener;

/**
 * Base fragment showing one game through a DiagramCursor. Game and cursor listeners follow
 * whatever setGame and setCursor install.
 */
public class BoardFrag extends BoardMenuFragment implements BoardEventListener {

    protected Game game;
    protected SGFFile sgfFile;
    /**
     * Kept so that bindViews can apply it again to a board bound later.
     */
    protected BoardArea fixedArea;
    protected TextView whitePlayerView;
    protected TextView blackPlayerView;
    protected TextView whiteRankView;
    protected TextView blackRankView;
    protected TextView whiteCapturedView;
    protected TextView blackCapturedView;
    protected DiagramCursor cursor;

    /**
     * Registered in onCreate and used only by openGameinfoEditor in edit mode.
     */
    ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Atarigo capture target from the game's rules. Reset to 0 on every setGame, and shown as
     * "/n" after the counts only when positive.
     */
    protected int extraPrisoners = 0;
    
    /**
     * Each handler refreshes the capture counts only while the fragment is added. Node changes
     * refresh before the hook runs; path changes run the hook first.
     */
    private GameCursorListener navListener = new GameCursorListener() {

        @Override
        public void currentNodeChanged(Node previous, Node current) {

            updateIfAttached();
            onNodeChanged();
        }

        @Override
        public void currentPathChanged(List<Node> from, List<Node> to) {

            onPathChanged();
            updateIfAttached();
        }

        @Override
        public void gameChanged(Game game) {

            // The cursor now holds a different game, so the game listeners move to it before the
            // board and counts are refreshed.
            setGame(cursor.getGame());
            refreshBoard();
            onPathChanged();
            updateIfAttached();
        }

        @Override
        public void generationChanged(DiagramGeneration generation) {

            updateIfAttached();
            onGenerationChanged();
        }
    };

    private GameUndoListener undoListener = new GameUndoListener() {

        @Override
        public void undoChanged() {

            onUndoChanged();
        }

    };

    private GameChangeListener changeListener = new GameChangeListener() {

        @Override
        public void gameModified(GameChangeEvent ev) {

            onGameModified(ev);
        }
    };

    /**
     * Mode toggles go down the generation path, which ends in refreshOptionsMenu.
     */
    CursorListener cursorListener = new CursorListener() {
        @Override
        public void onModeChanged(boolean enabled) {
            onGenerationChanged();
        }
    };

    protected
    void showPlayerInfo(ValueInfo info) {

        // With no info, an empty ValueInfo supplies the texts, so earlier names are replaced. Any
        // of the views may be null before bindViews or in a layout that lacks them.
        if (info == null) {
            info = new ValueInfo();
        }
        if (whitePlayerView != null) {
            whitePlayerView.setText(info.getWhitePlayer());
        }
        if (blackPlayerView != null) {
            blackPlayerView.setText(info.getBlackPlayer());
        }
        if (whiteRankView != null) {
            whiteRankView.setText(info.getWhiteRank());
        }
        if (blackRankView != null) {
            blackRankView.setText(info.getBlackRank());
        }
    }

    protected void updateKeepScreenOn() {

        // Does nothing unless setKeepScreenOn(true) was called, and leaves the window flag as it
        // was. Needs an attached activity.
        if (showKeepScreenOption) {
            if (AlroMex.isKeepScreenOn()) {
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public
    void toggleLabels() {

        super.toggleLabels();
        updateKeepScreenOn();
    }

    public void animateRemoveSetup(
            Collection<BoardSetup> setup, int animId) {

        // Each stone view gets its own Animation loaded from animId. onAnimationsDone runs once
        // for every finished view, not once for the whole set.
        Map<BoardSetup, View> views = board.addAnimatedStones(setup, 512);

        for (final View view : views.values()) {
            final Animation a = AnimationUtils.loadAnimation(getActivity(), animId);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {

                    view.setVisibility(View.GONE);
                    board.removeExtraView(view);
                    onAnimationsDone();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(a);
        }
    }

    protected void onAnimationsDone() {
    }

    protected
    void onNodeChanged() {
        // Do nothing
    }

    protected
    void onPathChanged() {
        // Do nothing
    }

    protected
    void onGenerationChanged() {

        refreshGame();
    }

    protected
    void onUndoChanged() {
        // Do nothing.
    }

    protected
    void refreshGame() {

        refreshOptionsMenu();
    }

    protected
    void updateInfo() {
        // Do nothing
    }



    public
    void onGameModified(GameChangeEvent ev) {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be registered here, before the fragment is started, as the activity result API
        // requires. The result is applied only for RESULT_OK while the cursor is in mark mode;
        // otherwise the info editor's changes are dropped.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (cursor != null && cursor.isMarkMode()) {
                            applyGameinfoResult(data);
                        }
                    }
                }

            }
        });
    }

    /**
     * Displays the capture counts.
     */
    protected
    void updateCaptureCounts() {

        // Skipped until bindViews has found both labels.
        if (blackCapturedView == null || whiteCapturedView == null) {
            return;
        }
        Diagram d = getCurrentDiagram();
        String s = "";
        // Example: 3 black prisoners with an atarigo target of 5 shows "3/5"; with a target of 0
        // it shows "3".
        if (extraPrisoners > 0) {
            s = "/" + extraPrisoners;
        }
        blackCapturedView.setText(Integer.toString(d.getBlackPrisoners()) + s);
        whiteCapturedView.setText(Integer.toString(d.getWhitePrisoners()) + s);
    }


    /**
     * Cancel input if it is in progress.
     * @return true if input was canceled.
     */
    public
    boolean sendMove(int modifier) {

        // Only cancels; the modifier is passed to board.cancelInput unchanged, and onStop passes
        // 2.
        if (board != null && board.isInteracting()) {
            board.cancelInput(modifier);
            return true;
        }
        return false;
    }

    protected
    void applyGameinfoResult(Intent data) {

        // Reads the ValueInfo returned under the same extra key that openGameinfoEditor sends.
        // ensureGameinfoNode may create and commit its own root edit before this editor's change,
        // and the finally block commits even if the edit throws.
        Bundle extras = data.getExtras();
        if (extras != null) {
            ValueInfo value = (ValueInfo) extras.getSerializable("net.alromex.android.Gameinfo.value");
            if (value == null) {
                return;
            }
            showPlayerInfo(value);

            GameEditor ge = getGameEditor();
            try {
                ge.editPropertyChange(ensureGameinfoNode(), value);
            } finally {
                ge.commit();
            }
        }
    }

    public
    void ensureCursor() {

        // Creates a cursor only when none exists. setCursor then attaches the listeners and the
        // game.
        if (cursor == null) {
            DiagramCursor c = new DiagramCursor();
            c.setGame(game);
            setCursor(c);
        }
    }

    public
    void refreshBoard() {

        // The wait dialog stays up until the cursor has a game.
        if (cursor.getGame() != null) {
            dismissSafely(findWaitDialog());
        }
    }

    protected void setMenuEnabled(Menu menu, boolean enabled) {

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(enabled);
        }
    }

    protected
    void updateIfAttached() {

        if (isAdded()) {
            updateCaptureCounts();
        }
    }

    @Override
    public
    void onDestroyView() {

        // Clearing the cursor also removes the game listeners and the board's cursor, so this
        // fragment's listeners are gone before its views are destroyed.
        setCursor(null);
        super.onDestroyView();
    }

    protected
    void updateInfoIfAttached() {

        if (isAdded()) {
            updateInfo();
        }
    }

    protected
    Node ensureGameinfoNode() {

        // If the game has no game-info node, the root becomes one, seeded with today's date as
        // yyyy-MM-dd and committed at once. Needs a non-null game.
        Node ret = game.getFirstGameinfoNode();
        if (ret == null) {
            GameEditor ge = getGameEditor();
            ret = game.getRootNode();
            try {
                ValueInfo value = new ValueInfo();
                value.setDateRaw(DateFormat.format("yyyy-MM-dd", new Date()).toString());
                ge.editProperty(ret, value);
            } finally {
                ge.commit();
            }
        }
        return ret;
    }

    @Override
    public
    void dialogWaitCancel(ConfirmDialog dialog) {

        // Cancelling the wait dialog before any game has loaded closes the host; once a game is
        // present, the cancel does nothing here.
        if (cursor.getGame() == null) {
            closeHost();
        }
    }

    protected
    GameResult getGameResult() {

        // Null when there is no game or it has no game info.
        if (game == null) {
            return null;
        }
        ValueInfo v = game.getFirstGameinfo();
        if (v != null) {
            return v.getResult();
        }
        return null;
    }

    protected
    void bindViews(View v) {

        // Clears leftover animated stones from a previous view; board must already be set.
        board.clearExtraViews();
        whitePlayerView = (TextView) v.findViewById(R.id.white_player_name);
        blackPlayerView = (TextView) v.findViewById(R.id.black_player_name);
        whiteRankView = (TextView) v.findViewById(R.id.white_player_rank);
        blackRankView = (TextView) v.findViewById(R.id.black_player_rank);
        whiteCapturedView = (TextView) v.findViewById(R.id.white_captured);
        blackCapturedView = (TextView) v.findViewById(R.id.black_captured);

        // Rebinding the same cursor is safe against duplicate listeners, because setCursor
        // removes them before adding them again.
        setCursor(cursor != null ? cursor : board.getCursor());
        if (fixedArea != null) {
            board.setFixedArea(fixedArea);
        }
    }

    @Override
    public
    void onResume() {

        // Applied again on every resume, so the window follows the current AlroMex setting.
        updateKeepScreenOn();
        super.onResume();
        updateIfAttached();
        updateInfoIfAttached();
    }

    public
    void onFileError(FileLoadInfo data, Exception e) {

        // A null exception or an inactive fragment produces no toast.
        if (e != null) {
            if (!isActive()) {
                return;
            }
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected
    void setBoard(Board b) {

        board = b;
        b.addBoardListener(this);
    }

    @Override
    public
    void onStop() {

        // Cancels any unfinished board input before stopping.
        sendMove(2);
        super.onStop();
    }

    public
    void setCursor(DiagramCursor c) {

        // The game follows the cursor: setting a cursor adopts its game, and clearing the cursor
        // sets the game to null. The board receives the cursor only if one is already set.
        if (cursor != null) {
            cursor.removeChangeListener(navListener);
            cursor.removeListener(cursorListener);
        }
        cursor = c;
        if (cursor != null) {
            c.addChangeListener(navListener);
            c.addListener(cursorListener);
            setGame(c.getGame());
            if (board != null) {
                board.setCursor(cursor);
            }
        } else {
            setGame(null);
            if (board != null) {
                board.setCursor(null);
            }
        }
    }

    public
    void setSgf(SGFFile sgf, Game g) {

        // Replaces the game directly without touching the cursor, so the two can differ until the
        // cursor reports a game change.
        sgfFile = sgf;
        setGame(g);
    }

    protected
    void setGame(Game g) {

        if (game != null) {
            game.removeUndoListener(undoListener);
            game.removeGameChangeListener(changeListener);
        }
        game = g;
        // Reset before the rules are read, so a game without info or rules shows no target.
        extraPrisoners = 0;
        if (game != null) {
            ValueInfo v = g.getFirstGameinfo();
            showPlayerInfo(v);
            if (v != null) {
                if (v.getRules() != null) {
                    extraPrisoners = v.getRules().getAtarigoCapture();
                }
            }
            game.addUndoListener(undoListener);
            game.addGameChangeListener(changeListener);
        }
        // Also runs for a null game, so the menu reflects an empty board.
        refreshOptionsMenu();
    }

    protected
    void setSelectionEnabled(boolean enable) {

        if (board != null) {
            board.setSelectionEnabled(enable);
        }
    }


    public
    void setFixedArea(BoardArea a) {

        // Stored even when there is no board yet; bindViews applies it later.
        fixedArea = a;
        if (board != null) {
            board.setFixedArea(a);
        }
    }

    protected void showExitDialog(boolean canceled, int titleId, int resId,
                                  Object... args) {
        ConfirmDialog.DialogBuilder b = new ConfirmDialog.DialogBuilder();
        b.setIcon(R.drawable.ic_launcher);
        b.setTitle(titleId);
        b.setMessage(resId, args);
        b.setPositiveButton(this, R.string.boardact_exit_yes, "dialogExitOk");
        // When canceled is set, cancelling the dialog also exits through dialogExitOk; otherwise
        // only the yes button exits.
        if (canceled) {
            b.setNegativeButton(this, R.string.boardact_exit_no, null);
            b.setCancelAction(this, "dialogExitOk");
        } else {
            b.setDismissButton(this, R.string.boardact_exit_no, null);
        }
        b.create().showAllowingStateLoss(getActivity().getSupportFragmentManager(), "dialog");
    }

    public void showErrorDialog(int titleId, int messageId, Object... args) {
        // Error messages go through the wait dialog, with the interrupt string as its button.
        showWaitDialog(R.string.dialog_interrupt, titleId, messageId, args);
    }

    /**
     * The BoardEventListener callbacks are empty here for subclasses to override.
     */
    @Override
    public void onZoomChanged(boolean zoomed) {
    }

    @Override
    public void onPointClicked(int x, int y) {
    }

    @Override
    public void onPointMoved(int x, int y) {
    }

    @Override
    public void onPointReleased(int x, int y) {
    }

    @Override
    public void onAreaChanged(BoardArea a) {
    }

    protected void openGameinfoEditor(boolean canModify) {
        // View mode starts the editor without expecting a result; edit mode uses resultLauncher so
        // the changes can be written back. The location extra is null for a game without an SGF
        // file, and this may add a game-info node to the root even in view mode.
        Intent i = new Intent(getActivity(), GameinfoEditAct.class);
        i.setAction(canModify ? Intent.ACTION_EDIT : Intent.ACTION_VIEW);
        SGFFile file = game.getSGFFile();
        i.putExtra("net.alromex.android.Gameinfo.location", file != null ? file.getUriString() : null);
        Node node = ensureGameinfoNode();
        if (node != null) {
            i.putExtra("net.alromex.android.Gameinfo.value",
                    (ValueInfo) node.getValueInfo().clone());
            if (!canModify) {
                startActivity(i);
            } else {
                resultLauncher.launch(i);
            }
        }
    }

    public Node getCurrentNode() {
        return cursor.getCurrentNode();
    }

    protected GameEditor getGameEditor() {
        // Editors are tied to the current cursor node; getGameEditorCreate makes the same call
        // with true.
        return game.getGameEditor(getCurrentNode());
    }

    protected GameEditor getGameEditorCreate() {
        return game.getGameEditor(getCurrentNode(), true);
    }

    public Board getBoard() {
        return board;
    }

    public DiagramCursor getCursor() {
        return cursor;
    }

    public Diagram getCurrentDiagram() {
        return cursor.getCurrentDiagram();
    }

    public void setCurrentLocation(Location l) {
        cursor.setCurrentLocation(l);
    }

    public void setKeepScreenOn(boolean f) {
        showKeepScreenOption = f;
    }

    /**
     * Ok button selected for exit confirm dialog
     */
    public
    void dialogExitOk(ConfirmDialog dialog) {

        // Finishes the whole activity, not just this fragment.
        getActivity().finish();
    }
}
