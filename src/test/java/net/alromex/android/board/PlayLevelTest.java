/*
 * Drives the play features through real activities under Robolectric: SelectGameLevelAct lists a
 * collection's levels, a tap starts PlayAct, and the GameSession behind its play fragment holds
 * the state the tests poll. The static helpers form a chain (levels, tapLevel, start, playMove),
 * and each one idles the main looper until the session reaches the state the next step needs,
 * because engine replies arrive asynchronously. A small greedy move chooser built on a flood-fill
 * liberty count lets one test win by capture. Other tests cover hints, locked levels, resuming a
 * game the player left, review in the editor, and a server level played with the purchase flag
 * set.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.session.GameSession;
import net.alromex.android.content.Provider;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.navigation.SelectGameLevelAct;
import net.alromex.engine.levels.LevelRecord;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.BoardItem;

/** The play jobs driven through the screens: level list, play screen, engine replies. */
@RunWith(RobolectricTestRunner.class)
public class PlayLevelTest {

    @Before
    public void setUp() {
        // Registers the content provider under its authority before each test, so the level and
        // play screens find it.
        Robolectric.setupContentProvider(Provider.class, SgfContract.AUTHORITY);
    }

    /**
     * Polls against a wall-clock deadline: idle the main looper, test the condition, fail with
     * "timed out" once ms have passed, otherwise sleep 20 ms and repeat. Because the condition is
     * tested after idling, work already posted counts before the first sleep.
     */
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The level screen of a collection, its grid filled. */
    static SelectGameLevelAct levels(String collection) throws InterruptedException {
        Intent i = new Intent().putExtra("net.alromex.android.SelectGameLevel.Collection", collection);
        SelectGameLevelAct act = Robolectric.buildActivity(SelectGameLevelAct.class, i).setup().get();
        GridView grid = act.findViewById(R.id.game_level_grid);
        // The adapter is filled asynchronously; waiting for at least one item keeps tapLevel from
        // clicking an empty grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000);
        return act;
    }

    /** Taps level n in the grid: the play screen it starts, or null. */
    static PlayAct tapLevel(SelectGameLevelAct act, int n) {
        GridView grid = act.findViewById(R.id.game_level_grid);
        // Position and id are both n. A tap that starts nothing leaves no started intent, and that
        // is how a locked level shows up.
        grid.performItemClick(null, n, n);
        Intent play = shadowOf(act).getNextStartedActivity();
        // Returns null when the tap started nothing, as aLockedLevelDoesNotStart expects.
        return play == null ? null : Robolectric.buildActivity(PlayAct.class, play).setup().get();
    }

    static GameSession session(PlayAct act) {
        return act.playFragment.sessionHolder.getSession();
    }

    /** Presses Start in the start dialog and waits for the player's turn. */
    static void start(PlayAct act) throws InterruptedException {
        act.playFragment.dialogStartGame(null);
        // The tests treat STATE_OPPONENT_RESPONSE as the player's turn; up to 10 s are allowed to
        // reach it.
        waitFor(() -> session(act).getState() == GameSession.STATE_OPPONENT_RESPONSE, 10000);
    }

    /** Plays the point and waits until the engine answered or the game ended. */
    static void playMove(PlayAct act, BoardPosition p) throws InterruptedException {
        GameSession s = session(act);
        // This is the move count before the request. The wait below needs it to rise by at least
        // two, the player's move plus the engine's reply: from 4, for example, it must reach 6.
        int moves = s.getLastMoveNumber();
        s.requestMove(p);
        // Either outcome ends the wait: the move ended the level, or the engine replied and the
        // turn came back to the player; the bound is 60 s.
        waitFor(() -> s.getState() == GameSession.STATE_LEVEL_END
                || s.getState() == GameSession.STATE_OPPONENT_RESPONSE && s.getLastMoveNumber() > moves + 1, 60000);
    }

    /** Plays the first empty point. */
    static void playAnyMove(PlayAct act) throws InterruptedException {
        // Scans column by column, x outer and y inner, for the first point without a stone, so on
        // an empty board it plays (0, 0); on a full board no move is made.
        BoardItem[][] points = act.playFragment.board.getDiagram().getBoard();
        for (int x = 0; x < points.length; x++)
            for (int y = 0; y < points[x].length; y++)
                if (points[x][y].getStone() == null) {
                    playMove(act, BoardPosition.getPosition(x, y));
                    return;
                }
    }

    @Test
    public void freeLevelIsPlayedToItsEndWithTheEngineAnswering() throws Exception {
        PlayAct act = tapLevel(levels("cg1-0"), 0);
        start(act);
        // Each pass plays one move and, unless that move ended the level, checks that the count
        // grew by exactly two.
        while (session(act).getState() != GameSession.STATE_LEVEL_END) {
            int before = session(act).getLastMoveNumber();
            playAnyMove(act);
            if (session(act).getState() != GameSession.STATE_LEVEL_END)
                assertEquals(before + 2, session(act).getLastMoveNumber());   // the engine answered
        }
        assertTrue(session(act).getLevel().hasResult());
    }

    /** Liberties of the group at (x, y). */
    static int liberties(int[][] b, int x, int y, boolean[][] seen) {
        // Flood fill over orthogonal neighbours. Because seen is shared through the recursion,
        // each stone is visited once and each empty point is counted once, even when several
        // stones of the group touch it. Neighbours of a different colour are skipped and not
        // marked. For example, a lone stone gives 4 in the middle of the board, 3 on an edge and 2
        // in a corner.
        int libs = 0;
        seen[x][y] = true;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = x + d[0], ny = y + d[1];
            if (nx < 0 || ny < 0 || nx >= b.length || ny >= b[0].length || seen[nx][ny]) continue;
            // Marking an empty point when it is counted is what stops a second stone of the group
            // from counting it again.
            if (b[nx][ny] == 0) { seen[nx][ny] = true; libs++; }
            else if (b[nx][ny] == b[x][y]) libs += liberties(b, nx, ny, seen);
        }
        return libs;
    }

    /** A capture if there is one, else the point that leaves the most liberties and ataris. */
    static BoardPosition greedyMove(PlayAct act) {
        // Copies the stone colours into an int grid, tries the player's colour on each empty point
        // and scores the try; the grid is changed in place and restored after each try.
        BoardItem[][] points = act.playFragment.board.getDiagram().getBoard();
        int me = act.playFragment.getPlayerColor(), w = points.length, h = points[0].length;
        int[][] b = new int[w][h];
        // In this grid 0 is taken as empty and getPlayerColor as the player's own stones, so both
        // must use the same encoding as getStoneColor.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b[x][y] = points[x][y].getStoneColor();
        BoardPosition best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
            if (b[x][y] != 0) continue;
            b[x][y] = me;
            // The base score is ten points per liberty of the group the new stone joins; joining a
            // group that then has 3 liberties scores 30 before the capture terms.
            int score = 10 * liberties(b, x, y, new boolean[w][h]);
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + d[0], ny = y + d[1];
                // Only opponent stones next to the new stone are scored, so a group touching the
                // point from two sides is counted once per side.
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || b[nx][ny] == 0 || b[nx][ny] == me) continue;
                int libs = liberties(b, nx, ny, new boolean[w][h]);
                // A neighbouring group left without liberties is a capture and adds 10000, which
                // outweighs everything else; one left with a single liberty (atari) adds 15. For
                // example, a move with 2 own liberties that puts one group in atari scores 20 + 15
                // = 35.
                score += libs == 0 ? 10000 : libs == 1 ? 15 : 0;
            }
            b[x][y] = 0;
            // The comparison is strictly greater, so ties keep the first point in x-then-y order;
            // best stays null only when no point is empty.
            if (score > bestScore) { bestScore = score; best = BoardPosition.getPosition(x, y); }
        }
        return best;
    }

    @Test
    public void aWinByCaptureShowsTheResultPanel() throws Exception {
        PlayAct act = tapLevel(levels("cg1-0"), 0);
        start(act);
        // Plays greedy moves until the level ends; afterwards the player must be the winner and a
        // capture must be recorded.
        while (session(act).getState() != GameSession.STATE_LEVEL_END)
            playMove(act, greedyMove(act));
        assertEquals(act.playFragment.getPlayerColor(), act.playFragment.getGameResult().getWinner());
        assertFalse(act.playFragment.board.getDiagram().getLastCaptured().isEmpty());
        // The result panel is polled for up to 30 s because it becomes visible only through later
        // looper work.
        android.view.View panel = act.findViewById(R.id.play_next_top);
        waitFor(() -> panel.getVisibility() == android.view.View.VISIBLE, 30000);
        assertEquals(android.view.View.VISIBLE, panel.findViewById(R.id.play_next_game_next).getVisibility());
    }

    @Test
    public void aHintIsMarkedOnTheBoard() throws Exception {
        PlayAct act = tapLevel(levels("cg1-0"), 0);
        start(act);
        // playGiveHint is called with null instead of a click. The hint must arrive as a value
        // mark with a label on the session's last node.
        act.playGiveHint(null);
        GameSession s = session(act);
        waitFor(() -> { Node n = s.getLastNode(); return n.getValueMark() != null && n.getValueMark().getLabel() != null; }, 30000);
        assertTrue(s.getLevel().isReadOnly());      // a game with a hint does not count
    }

    @Test
    public void aLockedLevelDoesNotStart() throws Exception {
        // The tap on index 3, the fourth level, must start nothing, which tapLevel reports as
        // null.
        assertNull(tapLevel(levels("cg1-0"), 3));
    }


    @Test
    public void aLeftGameContinuesFromTheLastGame() throws Exception {
        SelectGameLevelAct lv = levels("cg1-0");
        lv.findViewById(R.id.game_level_grid);
        GridView grid = lv.findViewById(R.id.game_level_grid);
        grid.performItemClick(null, 0, 0);
        // The controller is kept so the activity can be taken through pause, stop and destroy
        // below.
        org.robolectric.android.controller.ActivityController<PlayAct> c =
                Robolectric.buildActivity(PlayAct.class, shadowOf(lv).getNextStartedActivity()).setup();
        start(c.get());
        playAnyMove(c.get());
        java.util.UUID guid = session(c.get()).getGuid();
        int moves = session(c.get()).getLastMoveNumber();
        // The screen is torn down completely, so resuming must rebuild the session from saved
        // state with the same guid and move count.
        c.pause().stop().destroy();
        net.alromex.android.navigation.SelectGameTypeAct types =
                Robolectric.buildActivity(net.alromex.android.navigation.SelectGameTypeAct.class).setup().get();
        android.view.View cont = types.findViewById(R.id.select_game_continue);
        // The continue control is awaited until it is enabled before continueLast is called with
        // it.
        waitFor(cont::isEnabled, 5000);
        types.continueLast(cont);
        PlayAct again = Robolectric.buildActivity(PlayAct.class, shadowOf(types).getNextStartedActivity()).setup().get();
        waitFor(() -> session(again).getState() == GameSession.STATE_OPPONENT_RESPONSE, 10000);
        // The same move count and guid show that the resumed session is the one left, not a new
        // game.
        assertEquals(moves, session(again).getLastMoveNumber());
        assertEquals(guid, session(again).getGuid());
    }

    @Test
    public void aFinishedGameOpensInTheEditor() throws Exception {
        PlayAct act = tapLevel(levels("cg1-0"), 0);
        start(act);
        act.playResign(null);
        // Resigning takes two calls, the resign request and then the confirmation in its dialog,
        // and both are made directly with null.
        act.playFragment.dialogResignOk(null);
        waitFor(() -> session(act).getState() == GameSession.STATE_LEVEL_END, 10000);
        act.reviewGame(null);
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(EditorAct.class.getName(), edit.getComponent().getClassName());
        // The editor is opened on a URI whose path ends in /gameSGF/ followed by the session's
        // guid.
        assertTrue(edit.getData().toString().endsWith("/gameSGF/" + session(act).getGuid()));
    }

    @Test
    public void aServerLevelIsPlayedThroughTheStandIn() throws Exception {
        // Starts the local server used by server levels and sets the full purchase; the finally
        // block clears the flag and stops the server so later tests start from the default.
        hactarstub.HactarStubServer server = net.alromex.android.StubServerHelper.start();
        store.BillingStore.setPurchased("full", true);
        try {
            // Re-runs the access check against the store state just set, before the level is
            // tapped.
            access.AccessChecker.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).checkFromStore();
            PlayAct act = tapLevel(levels("GO0-09"), 0);
            GameSession s = session(act);
            waitFor(() -> s.getState() == GameSession.STATE_OPPONENT_RESPONSE, 20000);
            // The wait ends once two moves exist, the player's at (2, 2) and the server's reply;
            // the reply's colour must then be 2.
            s.requestMove(BoardPosition.getPosition(2, 2));
            waitFor(() -> s.getLastMoveNumber() == 2, 20000);
            assertEquals(GameSession.STATE_OPPONENT_RESPONSE, s.getState());
            assertEquals(2, s.getLastMove().getColor());
        } finally {
            store.BillingStore.setPurchased("full", false);
            net.alromex.android.StubServerHelper.stop(server);
        }
    }
}
