/*
 * Plays a game against a server: each game action builds a Retrofit call through a RequestFactory
 * and enqueues it with one shared callback. The callback forwards response bodies as game events
 * and reports failures as exception 1002. onStart and onOpen both post custom message 1, which
 * readies the network off-thread and then calls requestResign. Its handler, onResignRequested,
 * starts a new game or resumes one, depending on the level id and last move. After onReset sets
 * stopped, late responses are dropped.
 */
package app.session;

import android.util.Log;

import java.io.IOException;

import access.UserSession;
import net.alromex.android.AlroMex;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.net.ApiService;
import net.alromex.android.net.NetworkManager;
import net.alromex.protocols.json.play.GameEventResponse;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteSession extends GameSession {

    /**
     * Defers building the call until an ApiService is available.
     */
    public interface RequestFactory {
        Call<GameEventResponse> create(ApiService svc);
    }

    private class ResponseCallback implements Callback<GameEventResponse> {
        @Override
        public void onResponse(Call<GameEventResponse> call, Response<GameEventResponse> response) {
            if (stopped)
                return;
            // Retrofit gives a null body for unsuccessful responses, and it is passed on as is.
            sendGameEvent(response.body());
        }

        @Override
        public void onFailure(Call<GameEventResponse> call, Throwable t) {
            // Failures are logged even after the session stops; they are only reported while it
            // runs.
            Log.w("AlroMex", "Server IO error " + t.getLocalizedMessage(), t);
            if (stopped)
                return;
            reportException(1002, t);
        }
    }

    protected ResponseCallback callback = new ResponseCallback();

    protected final UserSession requestBoard;
    /**
     * Only ever set to true in this class; a stopped session stays stopped.
     */
    protected boolean stopped;

    public RemoteSession(UserSession requestBoard, net.alromex.engine.levels.GameSession level) {
        super(level);
        this.requestBoard = requestBoard;
    }

    @Override
    protected synchronized void onReset() {
        stopped = true;
    }

    @Override
    protected void onRespond() {
        // With no last move, the session joins the game; otherwise it resends the last move.
        BoardMove move = level.getLastMove();
        if (move == null) {
            withNetworkSession(this::buildJoinRequest);
        }
        else {
            onMove(move);
        }
    }

    @Override
    protected void onCustomMessage(int code, int subcode, Object obj) {
        if (code == 1) {
            // Runs on its own thread because readying the network can fail with IOException, which
            // is reported with code 0.
            new Thread() {
                @Override
                public void run() {
                    try {
                        NetworkManager.ensureReady();
                        Log.d("AlroMex", "Network init done");
                        requestResign();
                    }
                    catch (IOException e) {
                        reportException(0, e);
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onSgfLoaded() {
        onRespond();
        // The start notice goes out only when a game is loaded and no move has been made yet.
        if (getGame() != null && getLastMoveNumber() == 0)
            AlroMex.notifyGameStarted();
    }

    @Override
    protected void onResignRequested() {
        // No id starts a new game from the collection and level number; an id with no last move
        // starts by GUID; with a last move, the start request carries that move.
        if (level.getId() == null) {
            GameCollection coll = GameCollection.fromLevelRef(level.getLevel());
            withNetworkSession((svc)->buildCollectionRequest(coll, svc));
        }
        else {
            BoardMove move = level.getLastMove();
            if (move == null)
                withNetworkSession(this::buildLoadRequest);
            else
                withNetworkSession((svc)->buildNamedMoveRequest(move, svc));
        }
    }

    /**
     * If the service already exists, the call is enqueued right away; otherwise getService runs on
     * a new thread, since it may throw IOException, reported with code 0. Retrofit's enqueue is
     * asynchronous, so responses arrive later on the callback.
     */
    protected void withNetworkSession(RequestFactory factory) {
        ApiService svc = NetworkManager.peekService();
        if (svc != null) {
            factory.create(svc).enqueue(callback);
        }
        else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        factory.create(NetworkManager.getService()).enqueue(callback);
                    }
                    catch (IOException e) {
                        reportException(0, e);
                    }
                }
            }.start();
        }
    }

    /**
     * Sends the move number, the SGF position or "pass", and the color letter.
     */
    private Call buildMoveRequest(BoardMove move, ApiService svc) {
        return svc.playMove(gameName(), move.getCachedNumber(), positionToString(move.getPosition()),
                colorToString(move.getColor()));
    }

    private Call buildBoardRequest(ApiService svc) {
        return svc.resign(gameName());
    }

    private Call buildScoreRequest(ApiService svc) {
        return svc.syncGame(gameName());
    }

    private Call buildStatusRequest(int flags, ApiService svc) {
        return svc.undoMove(gameName(), flags);
    }

    private Call buildCollectionRequest(GameCollection crFiles, ApiService svc) {
        return svc.startNewGame(crFiles.getCollectionId(), level.getLevel().getNumber());
    }

    private Call buildLoadRequest(ApiService svc) {
        return svc.startGameByGuid(level.getId().toString());
    }

    private Call buildNamedMoveRequest(BoardMove move, ApiService svc) {
        return svc.startGameWithOptions(level.getId().toString(),  move.getCachedNumber(),
                positionToString(move.getPosition()), colorToString(move.getColor()));
    }

    private String positionToString(BoardPosition pos) {
        return pos.isPass()?"pass":pos.toSGFPos();
    }

    /**
     * Color 1 maps to "b"; every other value maps to "w".
     */
    private String colorToString(int color) {
        return color==1?"b":"w";
    }

    /**
     * Every request built with this needs a non-null level id, or it throws NullPointerException.
     */
    private String gameName() {
        return level.getId().toString();
    }

    private void requestStart() {
        sendCustomMessage(1, 0, null);
    }

    private Call buildJoinRequest(ApiService svc) {
        return svc.play(gameName(), 0);
    }

    private Call buildLeaveRequest(ApiService svc) {
        return svc.requestHints(gameName());
    }

    @Override
    public void onStart() { requestStart(); }

    @Override
    public void onOpen() { requestStart(); }

    @Override
    public void onClose() { }

    /**
     * The server tracks whose turn it is, so nothing is recorded here.
     */
    @Override
    protected void setToMove(boolean toMove) {
        //NOOP
    }

    @Override
    protected void onScoreRequested() {
        withNetworkSession(this::buildLeaveRequest);
    }

    @Override
    protected void onMove(BoardMove move) {
        withNetworkSession((svc)->buildMoveRequest(move, svc));
    }

    @Override
    protected void onPrepareResign() {
        withNetworkSession(this::buildBoardRequest);
    }

    @Override
    protected void onGameOver() {
        withNetworkSession(this::buildScoreRequest);
    }

    @Override
    protected void onHint(int flags) {
        withNetworkSession((svc)->buildStatusRequest(flags, svc));
    }
}
