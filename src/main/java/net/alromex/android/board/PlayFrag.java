/*
 * Runs one game against the engine ("Hactar") on a board screen, from starting or restoring a
 * session through moves and scoring to the level-result panel. onViewCreated attaches a retained
 * SessionFragment, fills PlayState from the saved state or the intent extras, and starts or
 * restores a GameSession. The session reports back through onGameLoaded and onStateChanged, and
 * the integer state code it delivers drives the status text, the buttons, board input and the
 * result display. Player taps go through playMove, which draws the stone at once and sends it to
 * the session a little later, so a quick second tap can still cancel it. PlayState is the part
 * that survives recreation, through the instance-state Bundle.
 */
package net.alromex.android.board;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.Set;
import java.util.UUID;

import access.AccessChecker;
import app.sgf.GameDatabase;
import net.alromex.android.AlroMex;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.GameResultText;
import net.alromex.engine.levels.LevelKey;
import net.alromex.engine.levels.LevelRecord;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import app.session.GameListener;
import app.session.GameSession;
import app.session.SessionFragment;

/**
 * Meaning of the state codes here: 3 enables moves and pass, 2 shows the waiting dots and still
 * allows resign, 5 shows scoring or the result panel, 6 reports an error, and 0 and 1 show the
 * connecting and configuring texts.
 */
public class PlayFrag extends BoardFrag implements GameListener {
    /**
     * Replaced by a fresh instance in onViewCreated when there is no saved state, so values set
     * before that point are lost.
     */
    protected PlayState state = new PlayState();
    protected GameDatabase settings = GameDatabase.getInstance();
    /**
     * Looked up by SESSION_TAG, so a recreated fragment finds the same holder and its session
     * again.
     */
    protected SessionFragment sessionHolder;
    private GameSession session;

    /**
     * Set when a decided result arrives while a capture animation is running; onAnimationsDone
     * then shows the result panel.
     */
    protected boolean resultPending;
    /**
     * True from the start of a capture animation in updateBoardState until onAnimationsDone is
     * called.
     */
    protected boolean animating;
    /**
     * Position already drawn but not yet sent. PendingMoveTask compares against it by identity, so
     * setting it to null or to a newer position cancels the earlier send.
     */
    BoardPosition pendingMove = null;
    /**
     * Time of the player's last drawn move. A touch within 5000 ms of it asks for undo in
     * handleBoardTouch, and zero closes that window.
     */
    long lastMoveTime;
    /**
     * Time when state 3 was last entered; playMove ignores taps within 400 ms of it.
     */
    long lastHactarTime;

    private static final String GUID_EXTRA = "net.alromex.android.playing.play.Guid";
    private static final String CREATE_EXTRA = "net.alromex.android.playing.play.GameCreationInfo";
    private static final String DIALOG_TAG = "dialog";
    private static final String SESSION_TAG = "net.alromex.android.playing.play.session";


    /**
     * Play state for this screen, written to and read from the instance-state Bundle under the
     * keys below. spec and gameId are written only when they are non-null.
     */
    protected static class PlayState {
        private static final String COLLECTION_SPEC = "net.alromex.android.playing.play.State.spec";
        private static final String GAME_GUID = "net.alromex.android.playing.play.State.guid";
        private static final String NEXT_LEVEL = "net.alromex.android.playing.play.State.next";
        private static final String STATE = "net.alromex.android.playing.play.State.state";
        private static final String ALREADY_PASSED = "net.alromex.android.playing.play.State.alreadyPassed";
        private static final String SHOWED_DIALOG = "net.alromex.android.playing.play.State.startDialogShown";
        private static final String ANIMATED_WINNER = "net.alromex.android.playing.play.State.winnerAnimationShown";

        LevelKey spec;
        UUID gameId;
        int stateCode;
        int nextLevel;
        boolean alreadyPassed;
        boolean startDialogShown;
        boolean winnerAnimationShown;

        /**
         * Keys missing from the bundle give 0 or false for the primitives and leave spec and
         * gameId as they were. A gameId string that does not parse as a UUID also leaves gameId
         * unchanged.
         */
        void restoreState(Bundle savedInstanceState) {
            String sp = savedInstanceState.getString(COLLECTION_SPEC);
            if (sp != null) {
                spec = new LevelKey(sp);
            }
            sp = savedInstanceState.getString(GAME_GUID);
            if (sp != null) {
                try {
                    gameId = UUID.fromString(sp);
                } catch (IllegalArgumentException ex) {
                    // malformed guid is ignored
                }
            }
            nextLevel = savedInstanceState.getInt(NEXT_LEVEL);
            stateCode = savedInstanceState.getInt(STATE);
            alreadyPassed = savedInstanceState.getBoolean(ALREADY_PASSED);
            startDialogShown = savedInstanceState.getBoolean(SHOWED_DIALOG);
            winnerAnimationShown = savedInstanceState.getBoolean(ANIMATED_WINNER);
        }

        void saveState(Bundle outState) {
            if (spec != null) {
                outState.putString(COLLECTION_SPEC, spec.toString());
            }
            if (gameId != null) {
                outState.putString(GAME_GUID, gameId.toString());
            }
            outState.putInt(NEXT_LEVEL, nextLevel);
            outState.putInt(STATE, stateCode);
            outState.putBoolean(ALREADY_PASSED, alreadyPassed);
            outState.putBoolean(SHOWED_DIALOG, startDialogShown);
            outState.putBoolean(ANIMATED_WINNER, winnerAnimationShown);
        }

        /**
         * Rebuilt from spec on every call, so spec must be set before any caller uses the
         * collection.
         */
        GameCollection getCollection() {
            return GameCollection.fromLevelRef(spec);
        }

        /**
         * Answers from the collection's isCustom flag; onViewCreated hides the pass button when it
         * is true.
         */
        boolean isCollectionFinished() {
            return getCollection().isCustom();
        }
    }

    /**
     * Delayed send of a drawn move, posted by playMove to the main looper 100 ms after the stone
     * is drawn.
     */
    class PendingMoveTask implements Runnable {
        private BoardPosition position;

        PendingMoveTask(BoardPosition position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Identity check: if a tap cleared the pending move or a newer move replaced it,
            // pendingMove no longer refers to this position and the task does nothing.
            if (pendingMove == position) {
                // pendingMove is cleared even when the fragment is inactive, so the move is
                // dropped rather than sent later.
                if (isActive()) {
                    // Selection stays off until the session answers with a new state and
                    // updateButtons turns it on again.
                    setSelectionEnabled(false);
                    session.requestMove(pendingMove);
                }
                pendingMove = null;
            }
        }
    }

    /**
     * Called from onResume to bring the screen back in line with the session after a pause or a
     * recreation.
     */
    private void syncGameState() {
        if (session != null) {
            cursor.setGame(session.getGame());

            // Shown only once per play state, and the flag is saved in the bundle so a rotation
            // does not repeat it. The dialog form is used when there is no game or no last move
            // yet; otherwise only a toast appears.
            if (!state.startDialogShown) {
                showStartDialog(session.getGame() == null || session.getLastMove() == null);
                state.startDialogShown = true;
            }

            // Replays the session's current state so the status text, timers and buttons are
            // rebuilt.
            onStateChanged(session.getState());
        }
        // Uses the code just stored by onStateChanged, or the restored code when there is no
        // session.
        if (state.stateCode == 5) {
            showResult();
        } else if (state.stateCode == 6) {
            showConnectionError();
        }
    }

    /**
     * Refreshes the turn highlights and, in state 3 only, the add-move button and the hint text.
     * In other states the button is hidden and the status text is left to onStateChanged.
     */
    protected void updateTouchHint() {
        updatePlayerLabels();

        ImageButton b = getAddMoveButton();
        boolean canPlay = false;

        if (state.stateCode == 3) {
            int player = getPlayerColor();
            BoardPosition pos = board.getValidMovePosition(player, false);
            // canPlay is true when the board returns a position for the player's color; it decides
            // both the button visibility and which hint is shown.
            canPlay = (pos != null);
            b.setVisibility(canPlay ? View.VISIBLE : View.INVISIBLE);
            BoardBase lastMove = getHactarMove();
            TextView text = getStatusView();
            String tip;
            // Four possible tips, chosen by whether the board can auto-scroll and whether a
            // playable position exists.
            if (board.canAutoScroll()) {
                tip = getString(canPlay ? R.string.play_touch_direct_confirm :
                        R.string.play_touch_direct);
            } else {
                tip = getString(canPlay ? R.string.play_touch_start_confirm :
                        R.string.play_touch_start);
            }
            // When the engine's last move was a pass, that notice is put on its own line above the
            // tip.
            boolean passMove = (lastMove != null && lastMove.getPosition().isPass());
            if (passMove) {
                tip = getString(R.string.play_touch_hactar_pass) +
                        "\n" + tip;
            }
            text.setText(tip);
        } else {
            b.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Highlights the side to move: the player's color in state 3, the engine's color in state 2,
     * and neither otherwise. Color 1 marks the black label and 2 the white one. A highlighted
     * label turns bold and red; the other reverts to normal weight with white or black text.
     */
    protected void updatePlayerLabels() {
        TextView white = getWhiteNameView();
        TextView black = getBlackNameView();
        int player = 0;
        if (state.stateCode == 3) {
            player = getPlayerColor();
        } else if (state.stateCode == 2) {
            player = getHactarColor();
        }
        if (player == 1) {
            black.setTypeface(black.getTypeface(), Typeface.BOLD);
            black.setTextColor(0xFFFF4040);
        } else {
            black.setTypeface(black.getTypeface(), Typeface.NORMAL);
            black.setTextColor(Color.WHITE);
        }
        if (player == 2) {
            white.setTypeface(white.getTypeface(), Typeface.BOLD);
            white.setTextColor(0xFFA00000);
        } else {
            white.setTypeface(white.getTypeface(), Typeface.NORMAL);
            white.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_gameinfo) {
            openGameinfoEditor(false);
            return true;
        } else if (itemId == R.id.menu_rules) {
            showRules();
            return true;
        }
        return super.handleMenuItem(item);
    }

    /**
     * Back press: any pending move is cancelled first, then sendMove(2) may consume the press.
     * While a session exists and the state is not 5, an exit confirmation is asked for; otherwise
     * the activity closes.
     */
    protected void handleBack() {
        clearPendingMove();

        if (sendMove(2)) {
            return;
        }
        if (session != null && state.stateCode != 5) {
            confirmExit();
            return;
        }
        getActivity().finish();
    }

    /**
     * Returns whether a move was pending. When one was cancelled it also zeroes lastMoveTime, so
     * the next touch is not taken as an undo request.
     */
    boolean clearPendingMove() {
        boolean pending = (pendingMove != null);
        pendingMove = null;
        if (pending) {
            lastMoveTime = 0;
        }
        return pending;
    }

    /**
     * Return guid of currently running session.
     *
     * @return guid
     */
    public UUID getSessionId() {
        return (session == null ? null : session.getGuid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.play_options, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the move stored on the session's last node, or null when that node has none; it needs
     * a session to exist.
     */
    protected BoardMove getHactarMove() {
        ValueMove vm = session.getLastNode().getValueMove();
        return vm == null ? null : vm.getMove();
    }

    /**
     * Only ACTION_DOWN is handled. The first touch after a drawn move cancels it if it has not
     * been sent; otherwise a touch within 5 s of the last move requests undo. Example: move at
     * 10000 ms, touch at 13000 ms, 15000 > 13000, so requestUndo runs. Returning true keeps the
     * board view's own touch handling from seeing the event.
     */
    private boolean handleBoardTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (clearPendingMove()) {
                return true;
            }
            if (lastMoveTime + 5000 > System.currentTimeMillis()) {
                requestUndo();
                return true;
            }
        }
        return false;
    }

    private void prepareMenu(Menu menu) {
        // Menu items are enabled only once a game is loaded.
        setMenuEnabled(menu, game != null);
        updateMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.play_board, container, false);

        setBoard(view.findViewById(R.id.board));
        ViewGroup next = view.findViewById(R.id.play_next_top);
        // The next panel stays hidden until showResult makes it visible.
        next.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Builds the result panel. The trophy appears only when the player's color won, and the
     * undo-scoring button only when the result has points. The next-level button is hidden on the
     * last level, and the title depends on the win and on the unlock state.
     */
    protected void showResult() {
        GameResult result = getGameResult();
        boolean won = (result != null && result.getWinner() == getPlayerColor());
        String text = "";
        if (result != null) {
            text = GameResultText.getResultText(getActivity(), result, won) + "\n";
        }

        showTrophy(won);

        ViewGroup next = getView().findViewById(R.id.play_next_top);
        next.setVisibility(View.VISIBLE);

        LevelRecord level = state.getCollection().getLevelRecord(getLevelIndex());
        // Without a level record only the trophy and the panel are shown; the buttons and the
        // title keep whatever state they had before.
        if (level == null) {
            return;
        }
        GameCollection games = state.getCollection();
        boolean isLastLevel = !hasNextLevel(level);
        if (isLastLevel) {
            View nextButton = next.findViewById(R.id.play_next_game_next);
            nextButton.setVisibility(View.GONE);
        }
        boolean showScoring = result != null && result.hasPoints();
        next.findViewById(R.id.play_undo_scoring).setVisibility(
                showScoring ? View.VISIBLE : View.GONE);

        if (canShowLevelsMore(level)) {
            View moreButton = next.findViewById(R.id.play_levels_more);
            moreButton.setVisibility(View.VISIBLE);
        }

        TextView title = next.findViewById(R.id.play_next_title);
        // The games-won count comes from the record's second number and is compared with the
        // unlock threshold for this level number.
        int gamesWon = level.getSecondNumber();
        int gamesRequired = games.getUnlockThreshold(level.getNumber());

        int nextNum = level.number + 1;
        StringBuilder buf = new StringBuilder();

        // Four cases. A loss on a locked level shows the games-left text, or "?" once the
        // threshold is reached. A win on a still-locked level shows only the result. A win on a
        // level not passed before shows the passed message and advances nextLevel. Anything else
        // shows the already-passed message.
        if (!won && !games.isUnlocked(level)) {
            if (gamesWon < gamesRequired) {
                String gl = getResources().getString(R.string.play_level_games_left, text);
                buf.append(gl);
            } else {
                buf.append("?");
            }
        } else if (won && !games.isUnlocked(level)) {
            buf.append(text);
        } else if (won && !state.alreadyPassed) {
            if (isLastLevel) {
                buf.append(getString(R.string.play_level_all_passed, text));
            } else {
                buf.append(getString(R.string.play_level_level_passed, text, nextNum));
            }
            // Moves nextLevel to the highest unlocked index above its current value, not the first
            // one. Example: nextLevel 4, limit 8, levels 5 and 7 unlocked, so nextLevel ends at 7,
            // which retryLevel then opens.
            for (int i = state.nextLevel + 1; i < games.getLevelLimit(); i++) {
                LevelRecord r = games.getLevelRecord(i);
                if (games.isUnlocked(r)) {
                    state.nextLevel = i;
                    //continue, there still may be remaining levels
                }
            }
        } else {
            buf.append(getString(R.string.play_level_already_passed, text, nextNum));
        }
        title.setText(buf.toString());

        TextView status = getStatusView();
        if (status != null) {
            // Status text is cleared so the result is not shown twice.
            status.setText("");
        }
    }

    @Override
    public void onDestroy() {
        // A session whose level has no id also finishes the hosting activity when the fragment is
        // destroyed.
        if (session != null &&
                (session.getLevel().getId() == null)) {
            getActivity().finish();
        }
        super.onDestroy();
    }

    /**
     * Three checks: the access check, the level being unlocked, and eligibility in
     * DbGameCollection. If any one fails, the button stays hidden.
     */
    private boolean canShowLevelsMore(LevelRecord level) {
        if (!AccessChecker.getInstance(getContext()).isAllowed()) {
            return false;
        }
        GameCollection games = GameCollection.fromLevelRef(level);
        if (!games.isUnlocked(level)) {
            return false;
        }
        return DbGameCollection.isEligible(level.toLevelKey());
    }

    /**
     * The level counts as the last one when the next record is missing or inactive.
     */
    private boolean hasNextLevel(LevelRecord level) {
        int levelIndex = level.number;
        LevelRecord nextLevel = state.getCollection().getLevelRecord(levelIndex + 1);
        return nextLevel != null && nextLevel.isActive();
    }

    /**
     * Hides the trophy when show is false. When true, it labels the trophy with the player's name
     * label and plays the arrive and sparkle animators together.
     */
    private void showTrophy(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        View group = getView().findViewById(R.id.trophy_layout);
        TextView trophyText = group.findViewById(R.id.trophy_text);
        trophyText.setText(
                (getPlayerColor() == 1 ?
                        getBlackNameView() : getWhiteNameView()).getText());
        group.setVisibility(visibility);
        if (!show) {
            return;
        }
        AnimatorSet sparkle = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.trophy_sparkle);
        AnimatorSet arrive = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.trophy_arrive);
        sparkle.setTarget(getView().findViewById(R.id.trophy_sparkle));
        arrive.setTarget(getView().findViewById(R.id.trophy_layout));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(arrive, sparkle);
        set.start();
    }

    protected void hideNextPanel() {
        View view = getView().findViewById(R.id.play_next_top);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void passTurn() {
        // Selection stays off until the session reports its next state.
        setSelectionEnabled(false);
        session.requestMove(BoardPosition.getPassPosition());
    }

    public void undoMove() {
        // The pending move is cleared before scoring is requested, so a drawn stone is not sent
        // afterwards.
        clearPendingMove();
        session.requestScore();
    }

    /**
     * Tap handling for adding a move. A tap while a move is pending cancels it instead of placing
     * another. A tap within 400 ms of the engine's move is dropped: engine at 20000 ms, tap at
     * 20300 ms, 20400 > 20300, so it is ignored and lastHactarTime is zeroed so an immediate retap
     * works.
     */
    void playMove() {
        if (clearPendingMove()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (lastHactarTime + 400 > currentTime) {
            lastHactarTime = 0;
            return; // looks like an accident
        }
        pendingMove = board.getValidMovePosition(getPlayerColor(), true);
        // No position for the player's color means nothing is drawn and lastMoveTime is not
        // touched.
        if (pendingMove == null) {
            return;
        }
        lastMoveTime = currentTime;
        // The stone is drawn at once and sent 100 ms later on the main thread. In that window
        // handleBoardTouch or another tap can still cancel it.
        board.playStone(new BoardMove(getPlayerColor(), pendingMove), true);
        PendingMoveTask task = new PendingMoveTask(pendingMove);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, 100);
    }

    /**
     * Skips the confirmation dialog when any node in the root variation is already a pass;
     * otherwise asks the player first.
     */
    public void onPassClicked() {
        clearPendingMove();
        if (game == null) {
            return;
        }
        // allow to skip confirmation if pass move found in game tree
        Variation root = game.getRoot();
        for (Node node : root) {
            BoardBase move = node.getBoardMove();
            if (move != null && move.getPosition().isPass()) {
                passTurn();
                return;
            }
        }
        showPassDialog();
    }

    public void onResignClicked() {
        clearPendingMove();
        showResignDialog();
    }

    @Override
    public void onGameModified(GameChangeEvent ev) {
        updateBoardState(true);
    }

    @Override
    public void onPointMoved(int x, int y) {
        // Moving the selection point counts as a move request and goes through the same playMove
        // path as the button.
        onAddMoveRequested();
    }

    @Override
    public void onPointReleased(int x, int y) {
        updateButtons();
    }

    /**
     * The dialog methods below are named by string in the dialog builders of this class, so
     * renaming one means changing that string too, and they must stay public.
     */
    public void dialogNoGameOk(ConfirmDialog dlg) {
        //closes screen
        getActivity().finish();
    }

    public void dialogPassOk(ConfirmDialog dlg) {
        passTurn();
    }

    public void dialogResignOk(ConfirmDialog dlg) {
        resign();
    }

    /**
     * Closes this screen and starts play again for the same session id, when there is one.
     */
    public void dialogRetryGameOk(ConfirmDialog dlg) {
        getActivity().finish();
        UUID gameId = getSessionId();
        if (gameId != null) {
            GameCollection.startPlay(getActivity(), gameId);
        }
    }

    public void dialogRetryGameCancel(ConfirmDialog dlg) {
        getActivity().finish();
    }

    /**
     * Both the start button and cancelling the start dialog end up here.
     */
    public void dialogStartGame(ConfirmDialog dlg) {
        session.onClose();
    }

    /**
     * A missing result or winner 0 shows only the scoring text. A decided winner shows the result
     * text and then the result panel, which is deferred through resultPending while a capture
     * animation runs.
     */
    protected void showScoring() {
        GameResult result = getGameResult();
        TextView text = getStatusView();

        if (result == null || result.getWinner() == 0) {
            text.setText(getText(R.string.play_status_scoring));
        } else {
            boolean won = (result.getWinner() == getPlayerColor());
            text.setText(GameResultText.getResultText(getActivity(), result, won));
            state.winnerAnimationShown = true;
            if (animating) {
                resultPending = true;
            } else {
                showResult();
            }
        }
    }

    public void resign() {
        setSelectionEnabled(false);
        session.requestReset();
    }

    public void retryLevel() {
        // Uses the nextLevel computed in onViewCreated or showResult; retryCurrentLevel uses the
        // spec's own number instead.
        openLevel(state.nextLevel);
    }

    public void retryCurrentLevel() {
        openLevel(getLevelIndex());
    }

    /**
     * Launches level n of the current collection, then closes this screen so the new one takes its
     * place.
     */
    private void openLevel(int n) {
        state.getCollection().playLevel(getActivity(), n);
        getActivity().finish();
    }

    public void requestUndo() {
        session.requestPass();
    }

    public void onUndoClicked() {
        requestUndo();
    }

    @Override
    public void onGameLoaded() {
        // Takes the session from the holder once it has loaded, and pushes its game into the
        // cursor when there is one.
        session = sessionHolder.getSession();

        Game g = session.getGame();
        if (g != null) {
            cursor.setGame(g);
        }
    }

    @Override
    public void onPause() {
        // Keeps the session level's id in state so that the saved bundle can restore the same
        // session later.
        if (session != null) {
            UUID id = session.getLevel().getId();
            if (id != null) {
                state.gameId = id;
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Detaches the game from the cursor; syncGameState in onResume attaches it again from the
        // session.
        cursor.setGame(null);
        super.onStop();
    }

    protected void showConnectionError() {
        TextView statusView = getStatusView();
        // The retry dialog repeats whatever status text is shown at the moment, for example the
        // error text set by onStateChanged.
        String text = statusView.getText() != null ? statusView.getText().toString() :
                "";
        showRetryDialog(text);
    }

    /**
     * Only a session whose level has an id can be opened. The editor gets the SGF content URI
     * CONTENT_URI/<id> as an ACTION_VIEW intent with the SGF MIME type.
     */
    public void openEditor() {
        if (session == null) {
            return;
        }
        UUID id = session.getLevel().getId();
        if (id == null) {
            return;
        }
        Uri sgfUri = Uri.parse(SgfContract.GameSgfContract.CONTENT_URI + "/" + id);
        Intent intent = new Intent(getActivity(), EditorAct.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(sgfUri, "application/x-go-sgf");
        startActivity(intent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        prepareMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncGameState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        state.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public void showNoGameDialog(String text) {
        ConfirmDialog.DialogBuilder dlg = new ConfirmDialog.DialogBuilder();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setTitle(R.string.play_nostart_title);
        dlg.setMessageText(text);
        dlg.setPositiveButton(this, R.string.dialog_error_close, "dialogNoGameOk");
        // showAllowingStateLoss lets the dialog appear from session callbacks even after the state
        // has been saved; the dialogs built here share DIALOG_TAG.
        dlg.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    public void showPassDialog() {
        clearPendingMove();
        ConfirmDialog.DialogBuilder dlg = new ConfirmDialog.DialogBuilder();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setTitle(R.string.play_pass_title);
        dlg.setMessage(R.string.play_pass_message);
        dlg.setPositiveButton(this, R.string.play_pass_yes, "dialogPassOk");
        dlg.setNegativeButton(this, R.string.play_pass_no, null);
        dlg.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Order matters here: views are bound before the holder lookup, the listener is set before a
     * session starts so its callbacks reach this fragment, and state is filled before spec is used
     * by getLevelIndex, getCollection and saveLastCollection.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(getView());
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The holder is added only when it is absent, so a recreated fragment reuses the existing
        // holder and its session.
        sessionHolder = (SessionFragment) getActivity().getSupportFragmentManager().findFragmentByTag(SESSION_TAG);
        if (sessionHolder == null) {
            sessionHolder = new SessionFragment();
            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
            trans.add(sessionHolder, SESSION_TAG);
            trans.commit();
        }
        sessionHolder.setListener(this);

        // After recreation, state comes from the bundle and the session from the holder; no new
        // session is started.
        if (savedInstanceState != null) {
            state.restoreState(savedInstanceState);
            session = sessionHolder.getSession();
        } else {
            Bundle arg = getActivity().getIntent().getExtras();
            state = new PlayState();
            if (arg != null) {
                // On a fresh start the guid extra takes precedence and restores an existing game;
                // otherwise the creation extra supplies the level key.
                String guid = arg.getString(GUID_EXTRA);
                if (guid != null) {
                    try {
                        state.gameId = UUID.fromString(guid);
                    } catch (IllegalArgumentException ex) {
                        // malformed guid is ignored
                    }
                } else {
                    String game = arg.getString(CREATE_EXTRA);
                    state.spec = new LevelKey(game);
                }
            }
            // With neither extra, the first level of the default collection is played.
            if (state.gameId == null && state.spec == null) {
                state.spec = GameCollection.
                        getDefault().getLevel(0);
            }
            if (state.gameId != null) {
                sessionHolder.restoreSession(state.gameId);
                session = sessionHolder.getSession();
                GameSession created = session;

                // The restored session's level supplies spec and overwrites any value set earlier.
                state.spec = created.getLevel().getLevel();
                GameCollection games = state.getCollection();
                // alreadyPassed records the unlock state before this game, so showResult can tell
                // when a level is newly passed.
                state.alreadyPassed = games.isUnlocked(
                        games.getLevelRecord(getLevelIndex()));
            } else {
                GameCollection games = state.getCollection();
                state.alreadyPassed = games.isUnlocked(
                        games.getLevelRecord(getLevelIndex()));

                net.alromex.engine.levels.GameSession toStart =
                        games.getLevelDescriptor(
                                getLevelIndex());

                sessionHolder.startSession(toStart);
                session = sessionHolder.getSession();
            }
            // finish() only schedules the closing, so the code below still runs.
            if (!AlroMex.isLevelUnlocked(getActivity(), state.spec)) {
                getActivity().finish(); // level is not accessible
            }
            // By default the next level is the one directly after this spec's number.
            state.nextLevel = state.spec.getNumber() + 1;
        }

        if (state.isCollectionFinished()) {
            getPassButton().setVisibility(View.INVISIBLE);
        }

        PlayAct.saveLastCollection(
                getActivity(), state.spec);

        // The hint button is removed unless the session is a new game.
        if ((session == null || !session.isNewGame())) {
            getHintButton().setVisibility(View.GONE);
        }

        DiagramGeneration gen = new DiagramGeneration(0);
        gen.setShowLastNumbers(0);
        cursor.setGeneration(gen);

        // Warns with a toast when a touch starts on an occupied point, once per touch-down,
        // because canWarn is reset on each down. shouldStartTouch returns true in every case, so
        // the touch goes ahead anyway.
        board.setTouchEventListener(new Board.TouchEventListener() {
            private boolean canWarn = true;

            @Override
            public void onTouchDown(float x, float y) {
                canWarn = true;
            }

            @Override
            public void onTouchEnd(boolean success, float x, float y) {

            }

            @Override
            public boolean shouldStartTouch(float x, float y) {
                Diagram diagram = board.getDiagram();
                int px = (int) x;
                int py = (int) y;
                // The bounds check keeps the board array from being indexed outside the diagram.
                if (px >= 0 && px < diagram.getXSize() &&
                        py >= 0 && py < diagram.getYSize() &&
                        diagram.getBoard()[px][py].getStone() != null) {
                    if (canWarn) {
                        Toast.makeText(
                                getActivity(),
                                R.string.play_forbidden_move_stone,
                                Toast.LENGTH_SHORT).show();
                    }
                    canWarn = false;
                }
                return true;
            }
        });

        // Raw touches go through handleBoardTouch first, for cancelling a move and for undo.
        board.setOnTouchListener((view1, event) -> handleBoardTouch(view1, event));
    }

    public void showRetryDialog(String lastMessage) {
        ConfirmDialog.DialogBuilder dlg = new ConfirmDialog.DialogBuilder();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setTitle(R.string.play_retry_game);
        dlg.setMessageText(lastMessage);
        dlg.setPositiveButton(this, R.string.play_retry_game, "dialogRetryGameOk");
        dlg.setNegativeButton(this, R.string.dialog_cancel, "dialogRetryGameCancel");
        dlg.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    @Override
    protected void setGame(Game newGame) {
        // Fills the player names from the first game info when it exists, then moves the board to
        // the session's last node without a capture animation.
        super.setGame(newGame);
        if (game != null) {
            ValueInfo info = game.getFirstGameinfo();
            if (info != null) {
                getBlackNameView().setText(info.getBlackPlayer());
                getWhiteNameView().setText(info.getWhitePlayer());
            }
        }
        updateBoardState(false);
        refreshGame();
    }

    /**
     * When dialog is true, a confirm dialog shows the player's stone image; when false, only a
     * toast with the same start text appears. Color 1 picks the black texts.
     */
    public void showStartDialog(boolean dialog) {
        int resId;
        int img;
        if (getPlayerColor() == 1) {
            resId = R.string.play_start_black;
            img = R.drawable.btn_black_stone;
        } else {
            resId = R.string.play_start_white;
            img = R.drawable.btn_white_stone;
        }
        if (dialog) {
            ConfirmDialog.DialogBuilder dlg = new ConfirmDialog.DialogBuilder();
            dlg.setIcon(img);
            dlg.setMessageText("%s\n%s", getString(resId), getString(R.string.play_typo_correct));
            dlg.setPositiveButton(this, R.string.play_start_button, "dialogStartGame");
            dlg.setCancelMethod(this, "dialogStartGame");
            dlg.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), DIALOG_TAG);
        } else {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onAnimationsDone() {
        // Called when the capture animations finish; it shows the result that showScoring
        // deferred.
        animating = false;
        if (resultPending) {
            showResult();
        }
    }

    /**
     * Central state handler, ignored while the fragment is inactive. It shows and clears a
     * one-shot session message, pushes a newer game into the cursor, hides the result panel when
     * leaving state 5, stores the code, then sets timers, status text and dots for that code. It
     * ends by refreshing the status, the error dialog and the buttons.
     */
    @Override
    public void onStateChanged(int newState) {
        if (!isActive()) {
            Log.w("AlroMex", "Unsafe gameStateChange " + newState);
            return;
        }

        String message = session.getMessage();
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            session.clearMessage();
        }
        Game newGame = session.getGame();
        if (newGame != game && newGame != null) {
            cursor.setGame(newGame);
        }
        if (state.stateCode == 5 && newState != state.stateCode) {
            hideNextPanel();
        }
        state.stateCode = newState;

        boolean dotsVisible = false;
        boolean error = false;
        int statusText = 0;
        String name = null;

        // Board input is off by default; only case 3 turns it back on for the player's color.
        board.setNextToAdd(0);
        switch (state.stateCode) {
            case 0:
                lastMoveTime = 0;
                lastHactarTime = 0;
                statusText = R.string.play_status_connecting;
                break;
            case 1:
                lastMoveTime = 0;
                lastHactarTime = 0;
                statusText = R.string.play_status_configuring;
                break;
            // The engine's move is played on the board, the 400 ms tap guard starts, and input and
            // the hint are enabled for the player.
            case 3:
                lastMoveTime = 0;
                lastHactarTime = System.currentTimeMillis();
                BoardMove move = getHactarMove();

                board.playStone(move, true);
                if (move != null && move.getPosition().isPass()) {
                    Toast.makeText(getActivity(), R.string.play_hactar_pass_toast,
                            Toast.LENGTH_LONG).show();
                }
                board.setNextToAdd(getPlayerColor());
                updateTouchHint();
                break;
            case 2:
                lastHactarTime = 0;
                dotsVisible = true;
                statusText = R.string.play_status_wait_hactar;
                break;
            case 5:
                lastHactarTime = 0;
                lastMoveTime = 0;
                showScoring();
                break;
            case 4:
                lastHactarTime = 0;
                lastMoveTime = 0;
                break;
            // Uses the session's error text, or a generic one. Without a game it shows the no-game
            // dialog and returns early, so the status, the dots and the buttons are not updated.
            case 6:
                lastHactarTime = 0;
                lastMoveTime = 0;
                error = true;
                name = session.getErrorText();
                if (name == null) {
                    name = getString(R.string.play_status_connection_error);
                }
                if (game == null) {
                    showNoGameDialog(name);
                    return;
                }
                Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
                break;
        }

        View waitEngine = getView().findViewById(R.id.play_wait_engine);
        waitEngine.setVisibility(
                dotsVisible ? View.VISIBLE : View.GONE);
        TextView status = getStatusView();
        if (status != null) {
            // A name, set only in case 6, takes precedence; codes 3 and 4 leave the status text as
            // it is.
            if (name != null) {
                status.setText(name);
            } else if (statusText != 0) {
                status.setText(statusText);
            }
        }
        if (error) {
            showConnectionError();
        }
        updateButtons();
    }

    /**
     * Moves the display to the session's last node. When animate is true and stones were captured,
     * it plays a capture animation chosen from the level status. Input is enabled again only in
     * state 3.
     */
    void updateBoardState(boolean animate) {
        board.setNextToAdd(0);
        if (game != null) {
            Node current = session.getLastNode();
            if (current != getCurrentNode()) {
                setCurrentLocation(current);
                if (animate) {
                    Set<BoardSetup> captured =
                            board.getDiagram().getLastCaptured();
                    AnimationLevel level = AlroMex.getBoardAnimationMode();
                    if (captured != null && captured.size() > 0 &&
                            level != AnimationLevel.MIN) {
                        int animRes;
                        GameCollection games = state.getCollection();
                        // The length comes from the level status, or is 0 when there is no record;
                        // REDUCED mode makes it one step shorter.
                        int length = games.getLevelRecord(getLevelIndex()) == null ? 0 :
                                games.getLevelStatus(getLevelIndex());
                        if (level == AnimationLevel.REDUCED) {
                            length--;
                        }
                        // Mapping: 0 is short, 1 medium, 3 long, and 2 or any other value
                        // extralong. Example: REDUCED with status 0 gives -1, which picks
                        // extralong but is skipped below. REDUCED with status 2 gives 1, which is
                        // medium.
                        switch (length) {
                            case 0:
                                animRes = R.anim.capture_move_short;
                                break;
                            case 1:
                                animRes = R.anim.capture_move_medium;
                                break;
                            case 2:
                            default:
                                animRes = R.anim.capture_move_extralong;
                                break;
                            case 3:
                                animRes = R.anim.capture_move_long;
                                break;
                        }

                        // A negative length plays no animation, and animating stays false so the
                        // result is not deferred.
                        if (length >= 0) {
                            animateRemoveSetup(captured, animRes);
                            animating = true;
                        }
                    }
                }
            }

            if (state.stateCode == 3) {
                board.setNextToAdd(getPlayerColor());
            }
        }
    }

    protected void updateButtons() {
        // Moves and pass are allowed only in state 3, resign in state 2 or 3, and the hint also
        // needs a new game; all of this needs a session.
        boolean allowMove = (state.stateCode == 3);
        boolean allowResign = (allowMove || state.stateCode == 2);
        setSelectionEnabled(allowMove);
        getPassButton().setEnabled(allowMove);
        getHintButton().setEnabled(allowMove && session.isNewGame());
        getResignButton().setEnabled(allowResign);
        updateTouchHint();
    }

    private ImageButton getAddMoveButton() {
        return getView().findViewById(R.id.play_add_move);
    }

    @Override
    public void openHelp() {
        openHelpTopic("help_play");
    }

    protected int getHactarColor() {
        return session.getLevelNumber();
    }

    protected int getPlayerColor() {
        return session.getPlayerColor();
    }

    private int getLevelIndex() {
        // spec must be set; its number indexes the collection's level records.
        return state.spec.getNumber();
    }

    private TextView getWhiteNameView() {
        return getView().findViewById(R.id.white_player_name);
    }

    private TextView getBlackNameView() {
        return getView().findViewById(R.id.black_player_name);
    }

    private TextView getStatusView() {
        return getView().findViewById(R.id.play_status);
    }

    private Button getHintButton() {
        return getView().findViewById(R.id.play_give_hint);
    }

    private Button getPassButton() {
        return getView().findViewById(R.id.play_pass);
    }


    private Button getResignButton() {
        return getView().findViewById(R.id.play_resign);
    }

    public void onAddMoveClicked() {
        playMove();
    }

    public void onAddMoveRequested() {
        playMove();
    }

    public void confirmExit() {
        showExitDialog(false, R.string.play_exit_title, R.string.play_exit_message);
    }

    public void showResignDialog() {
        // Any pending move is cancelled before the dialog opens, so a drawn stone is not sent
        // while the player decides.
        clearPendingMove();
        ConfirmDialog.DialogBuilder dlg = new ConfirmDialog.DialogBuilder();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setTitle(R.string.play_resign_title);
        dlg.setMessage(R.string.play_resign_message);
        dlg.setPositiveButton(this, R.string.play_resign_yes, "dialogResignOk");
        dlg.setNegativeButton(this, R.string.play_resign_no, null);
        dlg.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    void showRules() {
        // Rules help is chosen from the collection's custom flag and its source number.
        openRulesHelp(state.getCollection().isCustom(),
                state.getCollection().getSourceNumber());
    }
}
