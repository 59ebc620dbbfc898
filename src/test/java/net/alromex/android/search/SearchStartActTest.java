/*
 * Checks that the statistics menu item on the search start screen opens a dialog whose
 * local-database line reports the two games indexed before the screen opened. The service is built
 * in the test and its binder is returned for bindService, so the screen asks that instance for the
 * index status. tearDown resets the index so other tests start from a fresh one.
 */
package net.alromex.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import app.search.SearchIndexTest;
import net.alromex.android.search.service.SearchService;
import net.alromex.hactarLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search start screen and its statistics dialog, with the search service bound. */
@RunWith(RobolectricTestRunner.class)
public class SearchStartActTest {

    @After
    public void tearDown() throws Exception {
        SearchIndexTest.resetIndex();
    }

    @Test
    public void statisticsDialogShowsTheLocalIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchIndexTest.indexTwoGames(app);
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
        SearchStartAct act = Robolectric.buildActivity(SearchStartAct.class).setup().get();

        shadowOf(act).clickMenuItem(R.id.menu_search_statistics);
        // Count 2 matches the two games that indexTwoGames writes.
        String expected = act.getString(R.string.search_update_status_all, 2);
        String shown = null;
        // The index status comes from the service's thread.
        for (int i = 0; i < 300 && !expected.equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SearchStatusFragment dialog = (SearchStatusFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
            // In early rounds the dialog fragment or its dialog may not exist yet; null keeps the
            // loop going.
            TextView local = dialog == null || dialog.getDialog() == null ? null
                    : dialog.getDialog().findViewById(R.id.search_database_local);
            shown = local == null ? null : local.getText().toString();
            Thread.sleep(20);
        }
        assertEquals(expected, shown);
    }
}
