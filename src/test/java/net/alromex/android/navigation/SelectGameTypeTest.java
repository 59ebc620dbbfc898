/*
 * Opens the collection list with the content provider registered and waits for its adapter to
 * fill. It then checks that the last row has no collection and that "cg1-0" is enabled while
 * "cg3-0" is not. Clicking "cg1-0" must start the level screen with that collection id as an
 * extra.
 */
package net.alromex.android.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import net.alromex.android.content.Provider;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.GameCollection;
import net.alromex.hactarLite.R;

/** The collection list: collections from the provider, the purchase row, opening a collection's levels. */
@RunWith(RobolectricTestRunner.class)
public class SelectGameTypeTest {
    @Before
    public void setUp() {
        // Robolectric registers no providers by itself, so the provider is set up under the
        // contract's authority before each test.
        Robolectric.setupContentProvider(Provider.class, SgfContract.AUTHORITY);
    }

    /**
     * Idles the main looper and then checks, so a condition met at the deadline still passes; it
     * fails once ms milliseconds have passed, sleeping 20 ms between rounds.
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

    @Test
    public void collectionsListAndOpenLevels() throws Exception {
        SelectGameTypeAct act = Robolectric.buildActivity(SelectGameTypeAct.class).setup().get();
        ListView list = act.findViewById(R.id.game_type_grid);
        // A count above 1 means at least one collection besides the purchase row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000);
        GameTypeFrag.TypeAdapter a = (GameTypeFrag.TypeAdapter) list.getAdapter();
        int n = a.getCount();
        assertNull(a.getCollectionAt(n - 1));                 // the purchase row comes last
        // Both stay -1 if their id is not listed.
        int cg = -1, locked = -1;
        // Stops before n - 1 because that row holds no collection.
        for (int i = 0; i < n - 1; i++) {
            GameCollection c = a.getCollectionAt(i);
            System.out.println(i + " " + c.getCollectionId() + " " + c.getTitle() + " ext " + c.isExtended() + " enabled " + a.isEnabled(i));
            if (c.getCollectionId().equals("cg1-0")) cg = i;
            if (c.getCollectionId().equals("cg3-0")) locked = i;
        }
        assertTrue(a.isEnabled(cg));
        assertFalse(a.isEnabled(locked));
        // performItemClick needs a row view, so one is built from the adapter; the position and id
        // passed are both the row index.
        list.performItemClick(list.getAdapter().getView(cg, null, list), cg, cg);
        Intent levels = shadowOf(act).getNextStartedActivity();
        assertEquals("cg1-0", levels.getStringExtra("net.alromex.android.SelectGameLevel.Collection"));
    }
}
