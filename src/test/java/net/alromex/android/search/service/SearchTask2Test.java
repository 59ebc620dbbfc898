/*
 * Checks that SearchTask2 delivers every match even when its results are read only after the
 * search has finished. Two games are indexed and a one-stone pattern, black at pd on a 19 by 19
 * board, is built over the whole board. The task's getIterator is held on a latch until doSearch
 * has returned, and readResults runs afterwards in the same background block. The listener keeps
 * only the last batch it receives.
 */
package net.alromex.android.search.service;

import static app.search.SearchIndexTest.inBackground;
import static app.search.SearchIndexTest.indexTwoGames;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.alromex.android.search.SearchNode;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTask2Test {

    @After
    public void tearDown() throws Exception {
        app.search.SearchIndexTest.resetIndex();
    }

    /** The search ends before its collector takes a match: every match still reaches the result. */
    @Test
    public void lateCollectorDeliversEveryMatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        indexTwoGames(app);
        // One root node with one added black stone at pd; that stone is the whole pattern.
        Game g = new SGFFile("(;SZ[19]AB[pd])").getGame(0);
        SearchPatternBoard pattern = new SearchPatternBoard.Builder()
                .setGame(g, g.getRootNode()).setArea(BoardArea.getArea(g)).setMatchLimit(30).create();
        SearchNode node = new SearchNode(pattern, null, new SearchParams(SearchParams.SEARCH_RESULT_POSITIONS, 1, 1,
                new HashSet<>(Collections.singletonList("LOCAL")), null, null));
        CountDownLatch searched = new CountDownLatch(1);
        // Whatever asks for the iterator gets it only after doSearch has returned and the latch is
        // released, which makes the collector late on purpose.
        SearchTask2 task = new SearchTask2(app, "late", node) {
            @Override public ResultIterator getIterator() {
                try {
                    searched.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // The interrupt is rethrown unchecked because getIterator declares no checked
                // exception.
                return super.getIterator();
            }
        };
        List<ResultRow> rows = new ArrayList<>();
        inBackground(() -> {
            CancelStatus status = new DefaultCancelStatus();
            task.doSearch(status);
            searched.countDown();
            task.readResults(new SearchListener() {
                public void searchStart(SearchHandle handle) {}
                // Each batch replaces the list, so rows ends up holding the last batch delivered.
                public void searchResults(CancelStatus s, List<ResultRow> d) { rows.clear(); rows.addAll(d); }
                public void searchDone() {}
                public void searchCancelled() {}
            });
            return null;
        });
        // Game a holds the stone exactly, game b near it.
        assertEquals(2, rows.size());
        // The first row has diff 0: the exact match comes first.
        assertEquals(0, rows.get(0).getDiff());
    }
}
