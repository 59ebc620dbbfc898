/*
 * Drives a GameSession for the first level of collection "cg1-0" under Robolectric, with a fresh
 * game database and the app's content provider registered before each test. Each test gets a
 * session from start(), which waits until the session reports STATE_OPPONENT_RESPONSE. The test
 * then plays moves, asks for a score or sends a result. It polls with waitFor, which drains the
 * main looper, so that results posted back to the main thread get delivered.
 */
package app.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import net.alromex.android.StubServerHelper;
import net.alromex.android.content.Provider;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.GameCollection;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;

@RunWith(RobolectricTestRunner.class)
public class AtarigoSessionTest {
    @Before
    public void setUp() throws Exception {
        // Clears the GameDatabase singleton, so this test's application opens its own database and
        // does not reuse one kept from an earlier test.
        StubServerHelper.resetDatabase();
        Robolectric.setupContentProvider(Provider.class, SgfContract.AUTHORITY);
    }

    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Queued main-looper tasks run before each check, because session callbacks posted to
            // the main thread only run when the looper is idled. The loop polls every 20 ms and
            // fails with "timed out" once ms milliseconds pass without cond holding.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    GameSession start() throws Exception {
        GameCollection games = GameCollection.fromId("cg1-0");
        GameSession s = GameSession.createSession(games.getLevelDescriptor(0));
        s.onClose();
        // Waits up to 10 s for the session to become ready for the player's move.
        waitFor(() -> s.getState() == GameSession.STATE_OPPONENT_RESPONSE, 10000);
        return s;
    }

    @Test
    public void playToTheEnd() throws Exception {
        GameSession s = start();
        System.out.println("player " + s.getPlayerColor() + " engine " + s.getLevelNumber());
        int guard = 0;
        // The guard caps the game at 60 turns, so a session that never reaches STATE_LEVEL_END
        // still ends the loop and then fails the result assertion.
        while (s.getState() != GameSession.STATE_LEVEL_END && guard++ < 60) {
            int before = s.getLastMoveNumber();
            AtarigoSession a = (AtarigoSession) s;
            BoardPosition p = null;
            // Picks the first empty point with x in the outer loop and y in the inner, so the
            // order is (0,0), (0,1), ..., (0,8), (1,0), and so on.
            for (int x = 0; x < 9 && p == null; x++)
                for (int y = 0; y < 9 && p == null; y++)
                    if (a.board.getMoveColor(x, y) == 0) p = BoardPosition.getPosition(x, y);
            s.requestMove(p);
            // A rise of more than one in the move number means both the player's move and the
            // reply are in, for example from 4 to 6.
            waitFor(() -> s.getState() == GameSession.STATE_LEVEL_END
                    || (s.getState() == GameSession.STATE_OPPONENT_RESPONSE && s.getLastMoveNumber() > before + 1), 60000);
            System.out.println("move " + p + " -> last " + s.getLastMove() + " n=" + s.getLastMoveNumber() + " state " + s.getState());
        }
        System.out.println(s.getGame().getSGF());
        assertTrue(s.getLevel().hasResult());
    }

    @Test
    public void hint() throws Exception {
        GameSession s = start();
        s.requestScore();
        waitFor(() -> { Node n = s.getLastNode(); return n.getValueMark() != null && n.getValueMark().getLabel() != null; }, 30000);
        assertTrue(s.getLevel().isReadOnly());
    }

    @Test
    public void winUnlocks() throws Exception {
        GameSession s = start();
        GameCollection games = GameCollection.fromId("cg1-0");
        assertFalse(games.getLevelRecord(1).isActive());
        // Reports a win for the player's own colour: "b+" when the player is colour 1, otherwise
        // "w+".
        s.sendResult(s.getPlayerColor() == 1 ? "b+" : "w+");
        // Each poll reads level 1 from a new GameCollection rather than from games, so an unlock
        // stored in the background is seen.
        waitFor(() -> GameCollection.fromId("cg1-0").getLevelRecord(1).isActive(), 5000);
        assertTrue(games.isUnlocked(games.getLevelRecord(0)));
    }
}
