/*
 * Runs a local Atari Go opponent. A player move arrives through onMove and is played on the shared
 * board. The engine's reply is then queued as a message on a dedicated HandlerThread, where
 * generateMove searches with a visit and time budget taken from the level tables and commits the
 * chosen move. The board, searcher and handler are only created in startEngineThread, so onStart
 * or onOpen must run before any move or message is handled. Engine work runs one message at a time
 * on the looper until onReset quits it.
 */
package app.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.search.Searcher;
import app.sgf.CaptureGoCollection;
import net.alromex.android.AlroMex;
import net.alromex.android.datastore.GameCollection;
import net.alromex.engine.atarigo.AtariGoBoard;
import net.alromex.engine.atarigo.AtariGoBoardBase;
import net.alromex.engine.atarigo.AtariGoNode;
import net.alromex.engine.atarigo.UCTNode;
import net.alromex.engine.levels.LevelKey;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueSetup;

public class AtarigoSession extends GameSession {
    /**
     * Each table is indexed by half the level number through pickByLevel, and indexes past the end
     * use the last entry; for example level 9 with a capture count of 3 gives index 4 and
     * midVisits[4] = 3000.
     */
    static final int[] openingVisits = {   40,   100,   25,  270,   910,   1350,   1250,   2300, };
    static final int[] openingTimes =  {  600,  1000, 1400, 1800,  2000,   2500,   3000,   3400, };
    static final int[] midVisits =     { 1000,  1500, 2000, 2500,  3000,   4000,   6000,   8000, };
    static final int[] midTimes =      { 1000,  1500, 2000, 2500,  3000,   4000,   6000,   8000, };
    static final int[] lateVisits =    { 2000,  2500, 3000, 4500,  5000,   6000,   8000,  10000, };
    static final int[] lateTimes =     { 2000,  2500, 3000, 4500,  5000,   6000,   8000,  10000, };
    /**
     * The handicap tables are used whenever the game type is above zero, whatever the capture
     * count.
     */
    static final int[] handicapVisits =  { 4000,  7000,  11000,  14000,  18000,  25000,  33000,  40000, };
    static final int[] handicapTimes  =  { 5000,  6400,  7800,   9200,  10600,  12000,  13400,  14800, };

    /**
     * A static pool, so every session's searches share the same worker threads.
     */
    private static final ExecutorService engineExecutor = Executors.newCachedThreadPool();

    protected AtariGoBoard board;
    protected Searcher searcher;

    /**
     * Runs on the engine looper, so searches never block the thread that posts the request, and
     * queued requests run in order.
     */
    class EngineHandler extends Handler {
        EngineHandler(android.os.Looper looper) {
            super(looper);
        }

        // 1: play a move, 2: let the engine move, 3: analyze the board
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            switch (msg.what) {
                case 1:
                    handleEngineMove(msg.arg1, (BoardPosition) msg.obj);
                    break;
                case 2:
                    generateMove();
                    break;
                case 3:
                    analyzeBoard();
                    break;
            }
        }
    }

    /**
     * All three stay null until startEngineThread runs, so sendMessage before then throws
     * NullPointerException.
     */
    HandlerThread engineThread;
    Looper engineLooper;
    Handler engineHandler;


    /**
     * Maps the level to a session state: an empty level gives 5, the opponent to move gives 3, and
     * otherwise 2, which also asks the engine to move.
     */
    private void sendLevelState() {
        net.alromex.engine.levels.GameSession session = getLevel();
        if (session.isEmpty()) {
            sendStateChange(5);
        }
        else {
            int state;
            if (session.getNextColor()
                    == session.getOpponentColor())
                state = 3;
            else
                state = 2;
            sendStateChange(state);
            if (state == 2)
                requestMove();
        }
    }

    /**
     * The move is always applied to the board, and commit only controls whether the move and the
     * new dimmed empty points are sent out. A result above zero ends the game, with 1 reported as
     * "b+" and any other value as "w+".
     */
    private int playMove(BoardPosition pos, int color, final boolean commit) {
        int result = board.tryPlay(pos.getX(), pos.getY());
        if (commit) {
            sendMove(new BoardMove(color, pos));
            sendDimming(board.getSafeEmptyPositions());
        }
        if (result > 0) { //game over
            sendStateChange(4);
            sendResult((result == 1)?"b+":"w+");
            sendStateChange(5);
        }
        return result;
    }

    @Override
    protected void onScoreRequested() {
        // Scoring is served by an engine analysis (code 3) rather than a score count.
        sendMessage(3, 0, null);
    }

    @Override
    protected void onResignRequested() {
        sendLevelState();
    }

    @Override
    protected void onPrepareResign() {

    }

    @Override
    protected void onHint(int flags) {

    }

    @Override
    protected void onGameOver() {

    }

    protected void onResign(int reason) {

    }

    @Override
    protected void onCustomMessage(int code, int subcode, Object obj) {

    }

    /**
     * Searches on copies so the live board is not disturbed, and marks the level read-only first.
     * Only the single best child is sent, as a hint.
     */
    void analyzeBoard() {
        int gameType = GameCollection.fromLevelRef(level.getLevel()).getNumber();
        int levelNum = level.getLevelNumber();
        level.setReadOnly(true);
        AtariGoBoard workBoard = new AtariGoBoard(board);
        workBoard.copyBoard(board);
        AtariGoBoard altWorkBoard = new AtariGoBoard(workBoard);
        AtariGoNode root = new AtariGoNode(workBoard);
        // The budget is larger than for a normal move; for example, game type 0 with capture 3 at
        // level 4 gives 1000 + 2000 * 2 = 5000 visits.
        Searcher.SearchParams params = new Searcher.SearchParams(getTotalVisits(gameType, levelNum), getTotalTime(gameType, levelNum), false);
        searcher.search(workBoard, altWorkBoard, root, params, engineExecutor);
        ArrayList<BoardPosition> positions;
        positions = root.selectTopChildren(board, 1, true);
        if (positions.size() > 0)
            sendHints(positions);
    }

    void generateMove() {
        try {
            long t1 = System.currentTimeMillis();
            int gameType = GameCollection.fromLevelRef(level.getLevel()).getNumber();
            int levelNum = level.getLevelNumber();
            // The default factor of 4 multiplies the visit budget, and it drops to 1 for game type
            // 0 with a capture count of 1.
            int visitFactor = 4;

            if (gameType == 0 && level.getAtariCapture() == 1) {
                visitFactor = 1;
                AtariGoBoardBase.BoardState state = board.snapshot();
                // The flags switch on step by step with the level; at level 6, only the conditions
                // levelNum > 1, > 3 and > 5 hold.
                state.setFlags(
                    levelNum > 11, levelNum > 3, levelNum > 5, levelNum > 7, levelNum > 11,
                    levelNum > 7, levelNum > 9, levelNum > 1, levelNum > 1, levelNum > 1,
                    levelNum > 9, levelNum > 1);
                board.restoreState(state);
            }

            // The alternate board is a copy, but the search itself runs on the live board.
            AtariGoBoard altWorkBoard = new AtariGoBoard(board);
            altWorkBoard.restoreState(board.snapshot());
            Searcher.SearchParams params = new Searcher.SearchParams(getVisits(gameType, levelNum) * visitFactor,
                    getTimeLimit(gameType, levelNum), false, visitFactor);

            UCTNode result = searcher.search(board, altWorkBoard, new AtariGoNode(board), params, engineExecutor);
            // A missing result or a proven win triggers a second search in fallback mode, capped
            // at 1000 visits and 600 ms.
            if (result == null || result.isProvenWin()) {
                // search again with a reduced budget
                params.fallback = true;
                params.visits = Math.min(1000, params.visits);
                params.timeLimit = Math.min(600L, params.timeLimit);
                result = searcher.search(board, altWorkBoard, new AtariGoNode(board), params, engineExecutor);
            }
            // If there is still no result, or passing is allowed and the result is a proven win,
            // the session resigns and moves to state 5 instead of playing.
            if (result == null || (board.isPassAllowed() && result.isProvenWin())) {
                sendResign(getPlayerColor());
                sendStateChange(5);
            }
            else {
                BoardPosition pos = result.toPosition(board);
                long t2 = System.currentTimeMillis() - t1;
                // Pads the reply to about 900 ms; after 300 ms of search it sleeps 600 ms. An
                // interrupt is ignored and the move is still played.
                if (t2 < 890L) {
                    try {
                        Thread.sleep(900L - t2);
                    } catch (InterruptedException e) {

                    }
                }
                // State 3 follows only when the move does not end the game.
                if (playAndCommit(pos, getLevelNumber()) == 0)
                    sendStateChange(3);
            }
        }
        catch (RuntimeException e) {
            Log.w("AlroMex", "Error in engine", e);
            e.printStackTrace();
        }
    }

    /**
     * Handles message code 1: commits the given move and returns to state 2 if the game goes on.
     */
    void handleEngineMove(int color, BoardPosition pos) {
        if (playAndCommit(pos, color) == 0)
            sendStateChange(2);
    }

    @Override
    protected void setToMove(boolean toMove) {
        // The cast throws if the level's collection is not a CaptureGoCollection. When applyMove
        // returns true, each related level's collection is loaded at most once, guarded by its
        // extended flag, and the level is marked visited.
        CaptureGoCollection coll = (CaptureGoCollection)GameCollection.fromLevelRef(level.getLevel());
        if (coll.applyMove(coll.getLevelRecord(level.getLevelNumber()), toMove, level.isReadOnly())) {
            for (LevelKey key: coll.getRelatedLevels(level.getLevelNumber())) {
                GameCollection oColl = GameCollection.fromLevelRef(key);
                if (!oColl.isExtended()) {
                    oColl.setExtended(true);
                    oColl.loadLevels(AlroMex.getContext());
                }
                oColl.markVisited(key.getNumber());
            }
        }
    }

    @Override
    protected void onMove(BoardMove move) {
        // Moves by the side not to play are ignored.
        if (board.colorToPlay != move.getColor())
            return;

        // Not committed, so no move or dimming is sent from here; if the game continues, the
        // engine is asked to reply.
        int result = playMove(move.getPosition(), getPlayerColor(), false);
        if (result == 0)
            requestMove();
    }

    @Override
    protected void onReset() {
        // Quitting drops pending engine messages; a repeated quit is only logged.
        try {
            engineLooper.quit();
        }
        catch (RuntimeException e) {
            Log.w("AlroMex", "Double quit in AtarigoSession.", e);
        }
    }


    private int playAndCommit(BoardPosition pos, int color) {
        return playMove(pos, color, true);
    }

    /**
     * Each call makes a new thread, board and searcher; the board is sized from the game and given
     * the capture count minus one.
     */
    private void startEngineThread() {
        engineThread = new HandlerThread("Game Engine thread");
        engineThread.setDaemon(true);
        engineThread.start();
        engineLooper = engineThread.getLooper();
        engineHandler = new EngineHandler(engineLooper);
        Game g = level.getGame();
        board = new AtariGoBoard(g.getXSize(), g.getYSize(), level.getAtariCapture() - 1);
        searcher = new Searcher();
    }

    @Override
    public void onStart() {
        // The start setup is written into the root node, and the commit is in finally so it runs
        // even if the edit throws; the board then copies the game.
        startEngineThread();
        sendStateChange(1);
        Game g = level.getGame();
        GameEditor ed = g.getBackgroundEditor();
        try {
            Node rootNode = g.getRootNode();
            ValueSetup vs = new ValueSetup();
            vs.setMove(g.atarigoStartSetup());
            ed.editPropertyChange(rootNode, vs);
        } finally {
            ed.commit();
        }
        board.copyForGame(g);
    }

    @Override
    public void onOpen() {
        // Rebuilds the board from the stored game and resumes whoever is to move.
        startEngineThread();
        board.copyForGame(getGame());
        sendLevelState();
    }

    @Override
    public void onClose() {
        requestResign();
    }

    /**
     * Clamps to the last entry; with the 8-entry tables, index 10 reads arr[7].
     */
    private static int pickByLevel(int[] arr, int levelNum) {
        return levelNum < arr.length? arr[levelNum] : arr[arr.length - 1];
    }

    protected int getVisits(int gameType, int levelNum) {
        // Halving means levels 0 and 1 share entry 0, levels 2 and 3 share entry 1, and so on.
        levelNum /= 2;
        int captureMax = level.getAtariCapture();
        if (gameType > 0)
            return pickByLevel(handicapVisits, levelNum);

        if (captureMax == 3) {
            return pickByLevel(midVisits, levelNum);
        }
        else if (captureMax > 3) {
            return pickByLevel(lateVisits, levelNum);
        }
        else {
            return pickByLevel(openingVisits, levelNum);
        }
    }

    protected int getTimeLimit(int gameType, int levelNum) {
        levelNum /= 2;
        int captureMax = level.getAtariCapture();
        if (gameType > 0)
            return pickByLevel(handicapTimes, levelNum);

        if (captureMax > 1) {
            return pickByLevel(midTimes, levelNum);
        }
        else if (captureMax > 3) {
            return pickByLevel(lateTimes,  levelNum);
        }
        else {
            return pickByLevel(openingTimes, levelNum);
        }
    }

    /**
     * Level 0's budget plus twice the given level's; the level 0 call stays at index 0 after
     * halving.
     */
    protected int getTotalVisits(int gameType, int levelNum) {
        return getVisits(gameType, 0) + getVisits(gameType, levelNum) * 2;
    }

    /**
     * Unlike visits, the level's time is added once.
     */
    protected int getTotalTime(int gameType, int levelNum) {
        return getTimeLimit(gameType, 0) + getTimeLimit(gameType, levelNum);
    }


    /**
     * Posts to the engine looper with arg2 always 0; codes are 1 for a move, 2 for an engine move
     * and 3 for analysis.
     */
    protected void sendMessage(int what, int arg1, Object obj) {
        engineHandler.sendMessage(engineHandler.obtainMessage(what, arg1, 0, obj));
    }

    protected void requestMove() {
        sendMessage(2, 0, null);
    }

    public AtarigoSession(net.alromex.engine.levels.GameSession level) {
        super(level);
    }
}
