/*
 * Saves a game straight into GameDatabase under a fresh UUID and follows it through the screens.
 * SelectGameTypeAct opens the recent-games list, a tap on its only row starts EditorAct on that
 * game's content URI, and the tree the editor loads is checked by stepping forward one move. setUp
 * resets the database and creates the content provider before each test, so the list holds only
 * the game saved here.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.sgf.GameDatabase;
import net.alromex.android.StubServerHelper;
import net.alromex.android.content.Provider;
import net.alromex.android.fileAccess.RecentGamesAct;
import net.alromex.android.content.SgfContract;
import net.alromex.android.navigation.SelectGameTypeAct;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFFile;

/** Recent games: a played game, autosaved in the game database, is listed and opens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class RecentGamesTest {

    @Before
    public void setUp() throws Exception {
        StubServerHelper.resetDatabase();
        Context ctx = RuntimeEnvironment.getApplication();
        // Builds the provider from the manifest entry resolved for the authority, so it is
        // registered as the app declares it.
        Robolectric.buildContentProvider(Provider.class)
                .create(ctx.getPackageManager().resolveContentProvider(SgfContract.AUTHORITY, 0));
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls on a fixed budget of 250 rounds of 20 ms, about 5 s; the final assert tests the
        // condition again, so a timeout fails with "timed out" instead of returning silently.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    @Test
    public void aPlayedGameIsListedAndOpensInTheEditor() throws Exception {
        UUID id = UUID.randomUUID();
        GameDatabase.getInstance().saveGame(id, new SGFFile("(;GM[1]SZ[9];B[ee];W[cc])").getGame(0));

        SelectGameTypeAct types = Robolectric.buildActivity(SelectGameTypeAct.class).setup().get();
        types.showRecentGames(null);
        Intent recent = shadowOf(types).getNextStartedActivity();
        RecentGamesAct act = Robolectric.buildActivity(RecentGamesAct.class, recent).setup().get();
        GridView list = act.findViewById(android.R.id.list);
        // Exactly one row is expected, because setUp emptied the database before this game was
        // saved.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Position 0 is the only row; the intent it starts must target the editor with a URI
        // ending in the saved UUID.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(EditorAct.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getData().toString().endsWith("/gameSGF/" + id));
        EditorFrag frag = Robolectric.buildActivity(EditorAct.class, open).setup().get().editorFragment;
        waitFor(() -> frag.game != null);
        frag.goForwardOne();
        // After one step forward from the root, the first move B[ee] must read back as (4, 4).
        assertEquals(BoardPosition.getPosition(4, 4), frag.getCurrentNode().getBoardMove().getPosition());
    }
}
