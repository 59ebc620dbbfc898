/*
 * Runs one game against an engine or remote service. Public request methods and protected send
 * methods post Android messages to a single handler, and dispatchMessage handles them one at a
 * time on that handler's thread, editing the SGF record held by the level object and moving the
 * integer state. The static factories choose AtarigoSession or RemoteSession from the level's
 * collection and call onOpen or onStart. Subclasses supply the engine side through the abstract
 * hooks and pass results back with sendMove, sendGameEvent and the other send methods. msg.what
 * picks the message family and arg1 the action within it, while setState notifies the optional
 * GameListener.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import app.sgf.GameDatabase;
import net.alromex.android.AlroMex;
import net.alromex.android.SyncTask;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.net.EventManagement;
import net.alromex.android.net.NetworkManager;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.ErrorMsg;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.protocols.json.play.GameEventResponse;
import net.alromex.protocols.json.play.PlayMoveMsg;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardDimming;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueTerritory;

/**
 * Base class for a game played against an engine. Requests from the player and events from the
 * engine are posted to a handler and processed in order, updating the game record and the state.
 */

public abstract class GameSession {
    /**
     * State values passed to setState and the listener; STATE_ERROR is terminal, because setState
     * ignores every change once it is set.
     */
    public static final int STATE_NONE = 0x01;
    public static final int STATE_LEVEL_BEGIN = 0x02;
    public static final int STATE_OPPONENT_RESPONSE = 0x03;
    public static final int STATE_SCORING = 0x04;
    public static final int STATE_LEVEL_END = 0x05;
    public static final int STATE_ERROR = 0x06;

    /**
     * Holds the game record and the colors; loadFile replaces the whole object, so callers should
     * read getGame() again after a load instead of keeping the old Game.
     */
    protected net.alromex.engine.levels.GameSession level;

    private GameListener listener = null;

    /**
     * CONTROL_GAME_HUMAN is a msg.what value. CONTROL_RESIGN, CONTROL_SCORING and CONTROL_PASS
     * travel in arg1 of a human message, and CONTROL_SGF_FILE and CONTROL_GAME_MESSAGE travel in
     * arg1 of a state-control message.
     */
    public final static int CONTROL_GAME_HUMAN = 2;
    public final static int CONTROL_RESIGN = 6;
    public final static int CONTROL_SCORING = 7;
    public final static int CONTROL_SGF_FILE = 9;
    public final static int CONTROL_GAME_MESSAGE = 10;
    public final static int CONTROL_PASS = 11;

    /**
     * Action codes carried in arg1 of GAME_MSG_STATE_CONTROL messages; GAME_MSG_MOVE is also used
     * in arg1 of human messages.
     */
    public static final int GAME_MSG_MOVE = 1;
    public static final int GAME_MSG_TERRITORY = 5;
    public static final int GAME_MSG_DIM = 2;

    /**
     * Color parsed from the last result string; when a result starts with neither w+ nor b+, the
     * field keeps its earlier value or stays 0.
     */
    protected int winner;

    private int state;

    /**
     * Wall-clock milliseconds of the last human request or non-error engine update, set by
     * markActivity.
     */
    private long lastActivity = 0;

    /**
     * Text of the last error reported with a code below 1000; such errors change no state, and the
     * text stays here until clearMessage.
     */
    protected String message;

    protected int errorCode;

    protected String errorText;

    /**
     * Created during construction with Handler's no-argument constructor, so it binds to the
     * constructing thread's Looper; that thread must have one, and every dispatchMessage call runs
     * there in posting order.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * Returns null when guid is null or the database has no game for it. Otherwise it builds the
     * level from the stored record, picks AtarigoSession when the collection id is lower case and
     * RemoteSession otherwise, and calls onOpen rather than onStart.
     */
    public static GameSession openGame(UUID guid) {
        if (guid == null) return null;
        SGFFile game = GameDatabase.getInstance().loadGame(guid);
        if (game == null) return null;

        net.alromex.engine.levels.GameSession level = new net.alromex.engine.levels.GameSession(game);
        GameSession session;
        if (GameCollection.fromLevelRef(level.getLevel()).isLowerCaseId()) {
            session = new AtarigoSession(level);
        }
        else {
            session = new RemoteSession(AlroMex.getDataStore(), level);
        }
        session.onOpen();
        return session;
    }

    /**
     * Makes the same subclass choice as openGame, but calls onStart and then submits a play/start
     * statistic; the guid parameter is added only when the session's id is non-null.
     */
    public static GameSession createSession(net.alromex.engine.levels.GameSession level) {
        GameCollection collection = GameCollection.fromLevelRef(level.getLevel());

        GameSession session;
        if (collection.isLowerCaseId()) {
            session = new AtarigoSession(level);
        } else {
            session = new RemoteSession(AlroMex.getDataStore(), level);
        }
        session.onStart();

        StatisticsData.StatisticsDataBuilder builder =
                StatisticsData.builder().setSystemAlias("play").setEventAlias("start")
                        .addParam("collection", collection.getCollectionId())
                        .addParam("level", level.getLevel().toString())
                        .addParam("human", level.getOpponentColor());
        if (session.getGuid() != null) {
            builder.addParam("guid", session.getGuid());
        }
        EventManagement.submitStat(builder.build());

        return session;
    }

    public GameSession(net.alromex.engine.levels.GameSession level) {
        this.level = level;
    }

    private void setError(int code, String message) {
        errorCode = code;
        errorText = message;
    }

    /**
     * Request methods only post a CONTROL_GAME_HUMAN message; dispatchMessage acts on it later and
     * drops it unless the current state accepts it.
     */
    public void requestScore() {
        Message msg = handler.obtainMessage(CONTROL_GAME_HUMAN, CONTROL_SCORING, 0);
        handler.sendMessage(msg);
    }

    public void requestMove(BoardPosition p) {
        Message msg = handler.obtainMessage(CONTROL_GAME_HUMAN, GAME_MSG_MOVE, 0, p);
        handler.sendMessage(msg);
    }

    /**
     * Posts arg1 GAME_MSG_RESIGN, which dispatchMessage treats as an immediate resignation in any
     * state: it sets the scoring state, calls onPrepareResign, sets a result for getLevelNumber(),
     * then sets STATE_LEVEL_END.
     */
    public void requestReset() {
        Message msg = handler.obtainMessage(CONTROL_GAME_HUMAN, GAME_MSG_RESIGN, 0);
        handler.sendMessage(msg);
    }

    /**
     * Unlike requestReset, this only leads to onResignRequested, and the subclass decides the
     * outcome.
     */
    public void requestResign() {
        Message msg = handler.obtainMessage(CONTROL_GAME_HUMAN, CONTROL_RESIGN, 0, null);
        handler.sendMessage(msg);
    }

    /**
     * Acted on only in STATE_LEVEL_BEGIN, and only when the last recorded move has the player's
     * color.
     */
    public void requestPass() {
        Message msg = handler.obtainMessage(CONTROL_GAME_HUMAN, CONTROL_PASS, 0, Integer.valueOf(0));
        handler.sendMessage(msg);
    }

    /**
     * Walks the root variation's nodes from the last index back to the first and returns the first
     * board move found, so trailing nodes without a move, such as territory nodes added by
     * markTerritory, are skipped; returns null when the record has no move.
     */
    public BoardMove getLastMove() {
        Game g = getGame();
        Variation v = g.getRoot();
        for (int x = v.getChildCount() - 1; x >= 0; x--) {
            Node n = v.getNodeAt(x);
            BoardMove move = n.getBoardMove();
            if (move != null) {
                return move;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no move yet, so applyMove then expects move number 1.
     */
    public int getLastMoveNumber() {
        BoardMove move = getLastMove();
        return move != null ? move.getCachedNumber() : 0;
    }

    /**
     * Returns the last node of the root variation whether or not it holds a move; label and
     * dimming edits target this node.
     */
    public Node getLastNode() {
        Game g = getGame();
        Variation v = g.getRoot();
        return v.getNodeAt(v.getChildCount() - 1);
    }

    /**
     * Every posted message arrives here on the handler thread, so all record edits and state
     * changes happen one after another; the public request methods never touch the record
     * directly.
     */
    void dispatchMessage(Message msg) {
        switch (msg.what) {
            case GAME_MSG_DETACH:
                onReset();
                break;
            case CONTROL_GAME_HUMAN:
                markActivity();
                try {
                    // The resign variants are tested before the state, so they are acted on in
                    // every state.
                    if (msg.arg1 == GAME_MSG_RESIGN) {
                        setState(STATE_SCORING);
                        onPrepareResign();
                        declareResign(getLevelNumber());
                        setState(STATE_LEVEL_END);
                    } else if (msg.arg1 == CONTROL_RESIGN) {
                        onResignRequested();
                    } else if (state == STATE_OPPONENT_RESPONSE) {
                        if (msg.arg1 == GAME_MSG_MOVE) {
                            playMove(STATE_LEVEL_BEGIN, (BoardPosition) msg.obj);
                        } else if (msg.arg1 == CONTROL_SCORING) {
                            onScoreRequested();
                        }
                    } else if (state == STATE_LEVEL_BEGIN) {
                        if (msg.arg1 == CONTROL_PASS) {
                            BoardMove move = getLastMove();
                            if (move != null && move.getColor() == getPlayerColor()) {
                                notifyPass(move.getCachedNumber());
                            }
                        }
                    } else if (state == STATE_LEVEL_END || state == STATE_SCORING) {
                        BoardMove move = getLastMove();
                        if (move != null && move.getPosition().isPass()) {
                            notifyPass(move.getColor() == getPlayerColor()
                                    ? move.getCachedNumber() : move.getCachedNumber() - 1);
                        }
                    }
                } catch (IOException e) {
                    AlroMex.reportError(e, "message CONTROL_GAME_HUMAN");
                }
                break;
            case GAME_MSG_STATE_CONTROL:
                // reportError posts this only for codes of 1000 or more. When no text was given,
                // three codes are mapped to string resources and any other code keeps a null text.
                if (msg.arg1 == GAME_MSG_ERROR) {
                    String errMessage = (String) msg.obj;
                    if (errMessage == null) {
                        int resId = 0;
                        switch (msg.arg2) {
                            case 1102:
                                resId = R.string.error_subs_no_game_start;
                                break;
                            case 1109:
                                resId = R.string.error_no_game_engine;
                                break;
                            case 1201:
                                resId = R.string.error_no_search_engine;
                                break;
                        }

                        if (resId != 0) {
                            errMessage = AlroMex.getContext().getString(resId);
                        }
                    }
                    setError(msg.arg2, errMessage);
                    // Always true for messages posted by reportError, so these errors leave the
                    // state at STATE_ERROR.
                    if (msg.arg2 >= 1000) {
                        setState(STATE_ERROR);
                        sendStateChange(STATE_LEVEL_END);
                    }
                } else {
                    // Engine updates count as activity; error messages do not.
                    markActivity();
                    switch (msg.arg1) {
                        case GAME_MSG_MOVE:
                            // arg2 is the move number that applyMove checks against the record.
                            applyMove((BoardMove) msg.obj, msg.arg2);
                            break;
                        case GAME_MSG_DIM:
                            dimPositions((Collection) msg.obj);
                            break;
                        case GAME_MSG_RESIGN:
                            declareResign(msg.arg2);
                            break;
                        case GAME_MSG_RESULT:
                            setResult((String) msg.obj);
                            break;
                        case GAME_MSG_TERRITORY:
                            markTerritory(msg.arg2, (Set<BoardPosition>) msg.obj);
                            break;
                        // Hints are labeled only while the state accepts the player's move; at
                        // other times they are dropped.
                        case GAME_MSG_HINTS:
                            if (state == STATE_OPPONENT_RESPONSE) {
                                labelPositions((ArrayList<BoardPosition>) msg.obj);
                            }
                            break;
                        case CONTROL_SGF_FILE:
                            loadGame((Game) msg.obj);
                            break;
                        case CONTROL_GAME_MESSAGE:
                            handleGameEvent((GameEventResponse) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case GAME_MSG_STATE:
                setState(msg.arg1);
                break;
            case CONTROL_CUSTOM_MESSAGE:
                onCustomMessage(msg.arg1, msg.arg2, msg.obj);
                break;
        }
    }

    /**
     * Clears the listener before queuing, so the level-end change and onReset run later on the
     * handler thread with no listener to notify.
     */
    public void detachListener() {
        listener = null;
        sendStateChange(STATE_LEVEL_END);
        handler.sendEmptyMessage(GAME_MSG_DETACH);
    }

    /**
     * Codes below 1000 only replace message directly and change no state. Higher codes are posted,
     * so the error is applied on the handler thread in order with the other queued messages.
     */
    public void reportError(int errorCode, String message) {
        if (errorCode < 1000) {
            this.message = message;
        } else {
            Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_ERROR, errorCode, message);
            handler.sendMessage(msg);
        }
    }

    /**
     * Converts the throwable to a code and a text through NetworkManager, then applies the same
     * 1000 threshold as reportError.
     */
    protected void reportException(int level, Throwable e) {
        int errCode = NetworkManager.getErrorCode(level, e);
        String errMessage = NetworkManager.getErrorMessage(errCode, e);
        reportError(errCode, errMessage);
    }

    /**
     * Applies one response in a fixed order: an error ends processing, and a full SGF replaces the
     * record and skips the single-move and respond parts. A score finishes the game and returns
     * before hints and turn handling. Runs on the handler thread through CONTROL_GAME_MESSAGE.
     */
    protected void handleGameEvent(GameEventResponse response) {
        try {
            ErrorMsg error = response.getError();
            if (error != null) {
                reportError(error.getNro(), error.getMsg());
                return;
            }
            String sgf = response.getSgf();
            boolean outOfSync = false;
            if (sgf != null) {
                loadGame(new SGFFile(sgf).getGame(0));
            }
            BoardMove move = null;
            // With 5 moves recorded, a number 6 is recorded, 5 is returned unrecorded, and 4
            // returns the recorded move 5, which differs from received and is passed to onMove
            // again. A number such as 8 returns null and marks the session out of sync.
            if (response.getPlay() != null && sgf == null) {
                PlayMoveMsg play = response.getPlay();
                BoardMove received = new BoardMove(play.getColor(), play.getPosition());
                move = applyMove(received, play.getNumber());
                if (move == null) {
                    outOfSync = true;
                } else if (move != received) {
                    onMove(move);
                }
            }
            Set<BoardPosition> respond = response.getRespond();
            if (respond != null && sgf == null) {
                dimPositions(respond);
            }
            // A score stores sync data, marks white territory as color 2 and black as color 1,
            // sets the result and ends at STATE_LEVEL_END; the turn handling below is skipped.
            if (response.getScore() != null) {
                setState(STATE_SCORING);
                SyncTask.storeSyncData(response.getCollection(), response.getLevel());
                Set<BoardPosition> whiteArea = response.getWarea();
                if (whiteArea != null) {
                    markTerritory(2, whiteArea);
                }
                Set<BoardPosition> blackArea = response.getBarea();
                if (blackArea != null) {
                    markTerritory(1, blackArea);
                }
                setResult(response.getScore());
                setState(STATE_LEVEL_END);
                return;
            }
            Set<BoardPosition> hints = response.getHints();
            if (hints != null) {
                labelPositions(new ArrayList<>(hints));
            }
            if (response.getSgf() != null) {
                onSgfLoaded();
            }
            // The last setState call wins. Out-of-sync or scoring is decided first, then the
            // move's color picks the turn, and the responding or respond flags override both; for
            // example, a player move followed by a respond set ends in STATE_OPPONENT_RESPONSE.
            if (outOfSync) {
                setState(STATE_NONE);
                onGameOver();
            } else if (response.isScoring()) {
                setState(STATE_SCORING);
            } else if (move != null) {
                if (move.getColor() == getPlayerColor()) {
                    setState(STATE_LEVEL_BEGIN);
                } else {
                    setState(STATE_OPPONENT_RESPONSE);
                }
            }
            if (response.isResponding()) {
                onRespond();
                setState(STATE_LEVEL_BEGIN);
            } else if (response.getRespond() != null) {
                setState(STATE_OPPONENT_RESPONSE);
            }
        } catch (IOException | SGFReadError e) {
            AlroMex.reportError(e, "doGameMessage");
        }
    }

    /**
     * createSession calls onStart and openGame calls onOpen on the caller's thread; onReset runs
     * on the handler thread after detachListener.
     */
    protected abstract void onStart();

    protected abstract void onReset();

    protected abstract void onOpen();

    protected void onRespond() {
    }

    /**
     * setResult calls this with true when the winner equals the player color.
     */
    protected abstract void setToMove(boolean playerTurn);

    protected abstract void onScoreRequested();

    /**
     * Receives the player's move after it is recorded and the state has changed, or a resent move
     * from handleGameEvent; both callers catch the IOException.
     */
    protected abstract void onMove(BoardMove move) throws IOException;

    protected abstract void onPrepareResign();

    protected abstract void onGameOver();

    /**
     * Reached only through notifyPass, with the move number worked out in dispatchMessage.
     */
    protected abstract void onHint(int moveNumber);

    public boolean isNewGame() {
        return GameCollection.fromLevelRef(level.getLevel()).getNumber() == 0;
    }

    public void clearMessage() {
        message = null;
    }

    /**
     * Used only as a msg.what value and distinct from the other what values; CONTROL_RESIGN has
     * the same number but appears only in arg1.
     */
    public static final int CONTROL_CUSTOM_MESSAGE = 6;

    protected abstract void onCustomMessage(int type, int subType, Object object);

    protected void onSgfLoaded() {
    }

    protected void notifyPass(int moveNumber) {
        onHint(moveNumber);
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    protected abstract void onResignRequested();

    public abstract void onClose();

    /**
     * Replaces the level with one built from the whole SGF file that contains the given game.
     */
    protected void loadGame(Game response) {
        loadFile(response.getSGFFile());
    }

    protected void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public net.alromex.engine.levels.GameSession getLevel() {
        return level;
    }

    /**
     * Returns the level's player color; dispatchMessage passes it to declareResign, where 1 gives
     * a black win.
     */
    public int getLevelNumber() {
        return level.getPlayerColor();
    }

    public String getErrorText() {
        return errorText;
    }

    public Game getGame() {
        return level.getGame();
    }

    public UUID getGuid() {
        return level.getId();
    }

    /**
     * The session's player is the level's opponent color, and every turn and winner comparison in
     * this class uses this value.
     */
    public int getPlayerColor() {
        return level.getOpponentColor();
    }

    public String getMessage() {
        return message;
    }

    /**
     * Subclasses hand engine results to the handler thread through these send methods instead of
     * editing the record themselves.
     */
    protected void sendCustomMessage(int level, int code, Object obj) {
        Message msg = handler.obtainMessage(CONTROL_CUSTOM_MESSAGE, level, code, obj);
        handler.sendMessage(msg);
    }

    protected void sendHints(ArrayList<BoardPosition> positions) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_HINTS, 0, positions);
        handler.sendMessage(msg);
    }

    protected void sendDimming(Set<BoardPosition> positions) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_DIM, 0, positions);
        handler.sendMessage(msg);
    }

    protected void sendGameEvent(GameEventResponse response) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, CONTROL_GAME_MESSAGE, 0, response);
        handler.sendMessage(msg);
    }

    protected void sendMove(BoardMove move) {
        // A negative move number appends the move without a number check
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_MOVE, -1, move);
        handler.sendMessage(msg);
    }

    /**
     * color travels in arg2 to declareResign.
     */
    protected void sendResign(int color) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_RESIGN, color);
        handler.sendMessage(msg);
    }

    protected void sendResult(String result) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE_CONTROL, GAME_MSG_RESULT, 0, result);
        handler.sendMessage(msg);
    }

    /**
     * GAME_MSG_DETACH, GAME_MSG_STATE and GAME_MSG_STATE_CONTROL are what values and must stay
     * distinct from CONTROL_GAME_HUMAN and CONTROL_CUSTOM_MESSAGE; the arg1 codes only need to
     * differ within their own message family.
     */
    private final static int GAME_MSG_DETACH = 0x01;

    private final static int GAME_MSG_STATE = 4;

    private static final int GAME_MSG_STATE_CONTROL = 3;

    protected final static int GAME_MSG_HINTS = 7;

    private final static int GAME_MSG_RESIGN = 3;

    private final static int GAME_MSG_RESULT = 4;

    /**
     * A negative number appends the move without a check, and last plus one records it. A number
     * equal to last returns the move unrecorded, last minus one returns the recorded last move
     * instead, and any other number returns null; handleGameEvent relies on each of these results.
     */
    protected BoardMove applyMove(BoardMove move, int moveNumber) {
        int lastNumber = getLastMoveNumber();
        if (moveNumber < 0) {
            recordMove(move);
            return move;
        }
        if (moveNumber != lastNumber + 1) {
            if (lastNumber == moveNumber) {
                return move;
            }
            if (moveNumber == lastNumber - 1) {
                return getLastMove();
            } else {
                return null;
            }
        }
        // Normal moves
        if (moveNumber == lastNumber + 1) {
            recordMove(move);
        }
        return move;
    }

    /**
     * Posts the change instead of setting it, so it is applied after the messages already queued.
     */
    protected void sendStateChange(int state) {
        Message msg = handler.obtainMessage(GAME_MSG_STATE, state, 0);
        handler.sendMessage(msg);
    }

    private final static int GAME_MSG_ERROR = 8;

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            GameSession.this.dispatchMessage(msg);
        }
    }

    /**
     * Replaces any labels on the last node with one "?" label per position and keeps the other
     * marks. An empty last node gets nothing, and the finally block commits the editor on that
     * early return too.
     */
    protected void labelPositions(ArrayList<BoardPosition> positions) {
        GameEditor editor = getEditor();
        try {
            Node node = getLastNode();
            if (node.isEmpty()) {
                return;
            }
            editor.editPropertyEditStart(node);
            ValueMark mark = node.getValueMark();
            if (mark == null) {
                mark = new ValueMark();
            }
            BoardObjectArray labels = new BoardObjectArray<BoardLabel>();
            for (BoardPosition position : positions) {
                labels.add(new BoardLabel(position, "?"));
            }
            mark.setLabel(labels);
            editor.editProperty(node, mark);
        } finally {
            editor.commit();
        }
    }

    /**
     * Records the move before changing the state and calling onMove, so the subclass sees the move
     * already in the record and the new state already set.
     */
    protected void playMove(int nextState, BoardPosition position) throws IOException {
        BoardMove move = new BoardMove(getPlayerColor(), position);
        recordMove(move);
        setState(nextState);
        onMove(move);
    }

    /**
     * Unlike labelPositions, this appends to any existing dimming instead of replacing it, and it
     * does nothing for a null or empty collection.
     */
    protected void dimPositions(Collection<BoardPosition> positions) {
        if (positions == null || positions.size() <= 0) return;

        GameEditor editor = getEditor();
        try {
            Node node = getLastNode();

            editor.editPropertyEditStart(node);
            ValueMark mark = node.getValueMark();
            if (mark == null) {
                mark = new ValueMark();
            }
            BoardObjectArray dimmings = mark.getDimming();
            if (dimmings == null) {
                dimmings = new BoardObjectArray<BoardDimming>();
                mark.setDimming(dimmings);
            }
            for (BoardPosition p : positions) {
                dimmings.add(new BoardDimming(p));
            }
            editor.editProperty(node, mark);
        } finally {
            editor.commit();
        }
    }

    /**
     * Expects result text such as "B+R" or "W+3.5". The text is lowercased before parsing and
     * stored lowercased in the first game-info node, and a null result throws NullPointerException
     * at toLowerCase.
     */
    protected void setResult(String result) {
        String lresult = result.toLowerCase();
        if (lresult.startsWith("w+")) {
            winner = Constants.COLOR_WHITE;
        } else if (lresult.startsWith("b+")) {
            winner = Constants.COLOR_BLACK;
        }
        boolean playerWon = winner == getPlayerColor();
        setToMove(playerWon);

        // Store the result in the game record.
        GameEditor editor = getEditor();
        try {
            Node node = getGame().getFirstGameinfoNode();

            editor.editPropertyEditStart(node);
            ValueInfo info = node.getValueInfo();
            info.setResultRaw(lresult);
            editor.editProperty(node, info);
        } finally {
            editor.commit();
        }

        // A play/result statistic is sent for every result, with the guid added only when the
        // level has an id.
        GameCollection collection = GameCollection.fromLevelRef(level.getLevel());
        StatisticsData.StatisticsDataBuilder builder =
                StatisticsData.builder().setSystemAlias("play").setEventAlias("result")
                        .addParam("collection", collection.getCollectionId())
                        .addParam("level", level.getLevel().toString())
                        .addParam("winner", winner)
                        .addParam("result", lresult);
        if (level.getId() != null) {
            builder.addParam("guid", level.getId());
        }
        EventManagement.submitStat(builder.build());
    }

    /**
     * The state drops to STATE_NONE before the level is swapped, so the listener hears that change
     * while getGame still returns the old record, and onGameLoaded comes afterwards.
     */
    protected void loadFile(SGFFile file) {
        setState(STATE_NONE);
        level = new net.alromex.engine.levels.GameSession(file);
        if (listener != null) {
            listener.onGameLoaded();
        }
    }

    /**
     * Ignores repeated values and every change once STATE_ERROR is set, so only real changes reach
     * the listener.
     */
    protected void setState(int newState) {
        if (state != newState && state != STATE_ERROR) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(newState);
            }
        }
    }

    /**
     * If the last node has no territory, a new node is appended after it and given a fresh
     * territory set; otherwise the positions are added to the node's existing set.
     */
    protected void markTerritory(int color, Set<BoardPosition> objects) {

        GameEditor editor = getEditor();
        try {
            Variation v = getGame().getRoot();
            Node node = v.getNodeAt(v.getChildCount() - 1);
            ValueTerritory comp = node.getValueTerritory();
            if (comp == null) {
                node = new Node();
                editor.editAddNode(v.getNodeAt(v.getChildCount() - 1), node);
                comp = new ValueTerritory();
            }
            editor.editPropertyEditStart(node);
            BoardObjectArray<BoardTerritory> territories = comp.getTerritory();
            if (territories == null) {
                territories = new BoardObjectArray<BoardTerritory>();
            }
            for (BoardPosition object : objects) {
                BoardTerritory territory = new BoardTerritory();
                territory.setColor(color);
                territory.setPosition(object);
                territories.add(territory);
            }
            comp.setTerritory(territories);
            editor.editProperty(node, comp);
        } finally {
            editor.commit();
        }
    }

    private void recordMove(BoardMove move) {
        level.playMove(move);
    }

    /**
     * Color 1 gives "b+r", a black win by resignation; any other value, including 0, gives "w+r".
     */
    private void declareResign(int color) {
        String resultCode = color == 1 ? "b+r" : "w+r";
        setResult(resultCode);
    }

    /**
     * All record edits go through the game's background editor, and each caller pairs its edit
     * calls with commit in a finally block.
     */
    private GameEditor getEditor() {
        return getGame().getBackgroundEditor();
    }

    public int getState() {
        return state;
    }
}
