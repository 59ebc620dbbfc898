/*
 * Two tests that open the result screen from the intent SearchStartAct.createRecentIntent builds,
 * with bindService returning a SearchService built in the test. One checks that the intent names
 * SearchResultAct and that setup leaves a "holder" fragment and a SearchFragment in the list
 * container. The other feeds one row straight into onRowUpdated and checks the MIME type of the
 * activity it starts.
 */
package net.alromex.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import net.alromex.android.search.service.SearchService;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.search.postproc.ResultRowImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Pro games" on the main screen opens the result screen on the recent professional games. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActTest {

    @Test
    public void proGamesOpenRecentGamesResult() {
        Application app = RuntimeEnvironment.getApplication();
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        // Without this, the activity's bind to SearchService would not reach the service built on
        // the line above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
        Intent intent = SearchStartAct.createRecentIntent(app, null);
        assertEquals(SearchResultAct.class.getName(), intent.getComponent().getClassName());
        SearchResultAct act = Robolectric.buildActivity(SearchResultAct.class, intent).setup().get();
        // Runs the fragment transactions and other work the activity posted during setup, so both
        // lookups below see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("holder"));
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.search_result_list_content) instanceof SearchFragment);
    }

    @Test
    public void aGameWithAMimeTypeOpensWithThatType() {
        Application app = RuntimeEnvironment.getApplication();
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
        SearchResultAct act = Robolectric.buildActivity(SearchResultAct.class,
                SearchStartAct.createRecentIntent(app, null)).setup().get();
        SearchResultGameinfo info = new SearchResultGameinfo();
        info.setMimetype("application/x-go-sgf");
        info.setUri("https://example.org/game.sgf");
        // The listener is called directly, without a search; the row carries only game info, so
        // only its MIME type and URI shape the intent.
        act.onRowUpdated(null, 0, new ResultRowImpl(null, info, 0, null, null));
        // The started intent keeps the row's MIME type rather than one inferred from the URI.
        assertEquals("application/x-go-sgf", shadowOf(act).getNextStartedActivity().getType());
    }
}
