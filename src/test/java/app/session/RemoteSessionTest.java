/*
 * Checks that a level from collection "GO0-09" gets a RemoteSession, which talks to the
 * HactarStubServer started before each test and stopped after it. The test waits for the session
 * to become ready, plays one move and waits for the reply. It then resets and waits for the level
 * to end, printing the state, the error text and the SGF along the way.
 */
package app.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import hactarstub.HactarStubServer;
import net.alromex.android.StubServerHelper;
import net.alromex.android.content.Provider;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.GameCollection;
import net.alromex.sgf.BoardPosition;

@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {
    HactarStubServer server;
    @Before
    public void setUp() throws Exception {
        // Starts the server and sets NetworkManager's server property to its URL before any
        // session is created in the test.
        server = StubServerHelper.start();
        Robolectric.setupContentProvider(Provider.class, SgfContract.AUTHORITY);
    }
    @After
    public void tearDown() { StubServerHelper.stop(server); }

    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void serverLevel() throws Exception {
        GameCollection games = GameCollection.fromId("GO0-09");
        GameSession s = GameSession.createSession(games.getLevelDescriptor(0));
        assertTrue(s instanceof RemoteSession);
        // STATE_ERROR also ends the wait, so a failed connection shows up through the printed
        // error text and the assertion below, not as a 20 s timeout.
        waitFor(() -> s.getState() == GameSession.STATE_OPPONENT_RESPONSE || s.getState() == GameSession.STATE_ERROR, 20000);
        System.out.println("state " + s.getState() + " err " + s.getErrorText() + " guid " + s.getGuid());
        assertEquals(GameSession.STATE_OPPONENT_RESPONSE, s.getState());
        s.requestMove(BoardPosition.getPosition(2, 2));
        // Move number 2 means the player's move at (2,2) and the server's reply have both arrived.
        waitFor(() -> s.getLastMoveNumber() == 2 || s.getState() == GameSession.STATE_ERROR, 20000);
        System.out.println("state " + s.getState() + " err " + s.getErrorText() + " last " + s.getLastMove());
        assertEquals(GameSession.STATE_OPPONENT_RESPONSE, s.getState());
        // The reset is only checked by waiting for STATE_LEVEL_END; the SGF is printed for
        // inspection.
        s.requestReset();
        waitFor(() -> s.getState() == GameSession.STATE_LEVEL_END, 20000);
        System.out.println(s.getGame().getSGF());
    }
}
