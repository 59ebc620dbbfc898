/*
 * Robolectric tests that drive the pattern search screens against one real SearchService whose
 * start requests are fed in by hand. setUp indexes two games, makes bindService return the test's
 * own service, opens the start screen and draws a black stone at (15, 3) with alternating colours
 * on. The first test waits for the start board to label the follow-up point. The second starts the
 * search, steps into the result screen and clicks a group row, then a game row, down to the editor
 * intent, and checks it points at the matching move. tearDown resets the shared index so each test
 * starts again from two fresh games.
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
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import app.search.SearchIndexTest;
import net.alromex.android.board.Board;
import net.alromex.android.board.EditorAct;
import net.alromex.android.search.service.SearchService;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.search.engine.PackedGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A black stone drawn at pd on the start screen, over two indexed games of which only a.sgf
 * (B pd, W dp) has it: the start screen's follow-up counts, and the result screen down to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternSearchScreensTest {

    private Application app;
    private SearchService service;
    /**
     * Start id passed to onStartCommand; it is pre-incremented, so the first queued start gets 1
     * and every later one a new id.
     */
    private int startId;
    private ActivityController<SearchStartAct> startScreen;
    private SearchStartAct start;
    private SearchStartFrag pattern;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SearchIndexTest.indexTwoGames(app);
        service = Robolectric.buildService(SearchService.class).create().get();
        // Robolectric has no real binding, so this makes any bindService for SearchService return
        // the binder of the service built above, and screens and test share that one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
        startScreen = Robolectric.buildActivity(SearchStartAct.class).setup();
        start = startScreen.get();
        // The pattern pane is looked up by the tag the start screen adds it under; a null here
        // would fail at the next line.
        pattern = (SearchStartFrag) start.getSupportFragmentManager().findFragmentByTag("searchPatternTag");
        // alternate colours: black is drawn, then white is to play
        pattern.getView().findViewById(R.id.search_add_alter).performClick();
        // (15, 3) is pd, the point black opens with in a.sgf.
        pattern.makeMove(15, 3);
    }

    @After
    public void tearDown() throws Exception {
        SearchIndexTest.resetIndex();
    }

    /** Runs the main looper and hands the service the starts it asks for, until done or 30 s. */
    private <T> T await(Supplier<T> done) throws Exception {
        // Each of the 300 rounds advances the looper clock by 100 ms and also sleeps 100 ms of
        // real time, which gives the service's own threads time that idleFor alone does not.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric records startService calls instead of running them, so each queued
            // intent is handed to onStartCommand here, in order.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
                service.onStartCommand(s, 0, ++startId);
            // A null from the supplier means not ready yet; the first non-null value ends the wait
            // and is returned.
            T value = done.get();
            if (value != null)
                return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void drawnPatternShowsWhereTheGamesContinue() throws Exception {
        Board board = pattern.getView().findViewById(R.id.search_board);
        BoardItem dp = await(() -> {
            // [3][15] is dp, the point white answers with in a.sgf; it has no label until the
            // follow-up counts arrive.
            BoardItem item = board.getDiagram().getBoard()[3][15];
            return item.getLabel() != null ? item : null;
        });
        // Only a.sgf continues from pd, and there with dp, so the label shows the count 1.
        assertEquals("1", dp.getLabelString());
    }

    private RecyclerView.ViewHolder row(SearchFragment list, int position) {
        RecyclerView recycler = list.binding.recycler;
        // Robolectric lays nothing out on its own; a fixed 480 by 4000 pass binds enough rows for
        // findViewHolderForAdapterPosition, which returns null while the row is not loaded, and
        // await treats that null as not ready.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    private SearchFragment topList(SearchResultAct act) {
        return (SearchFragment) act.getSupportFragmentManager().findFragmentById(R.id.search_result_list_content);
    }

    @Test
    public void groupDrillsDownToTheGameOpenedAtTheMatchingMove() throws Exception {
        shadowOf(start).clickMenuItem(R.id.menu_search_search_patterns);
        // The search menu item only queues the result screen's intent; the test builds that
        // activity itself from it.
        Intent results = shadowOf(start).getNextStartedActivity();
        // as on a device, the start screen stops once the result screen shows, its search running
        startScreen.pause();
        SearchResultAct act = Robolectric.buildActivity(SearchResultAct.class, results).setup().get();
        // Spins the looper until the result screen has asked for a service start, so the search
        // has been requested before the start screen is stopped.
        while (shadowOf(app).peekNextStartedService() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        startScreen.stop();
        Thread.sleep(300);

        // row 0 is the header; row 1 the group of games with the pattern
        SearchFragment groups = topList(act);
        RecyclerView.ViewHolder group = await(() -> row(groups, 1));
        group.itemView.findViewById(R.id.search_result_game_button).performClick();

        // A click on a group swaps in a new list fragment; waiting for an instance other than
        // groups catches that swap.
        SearchFragment games = await(() -> topList(act) != groups ? topList(act) : null);
        // Depth 1 is one level below the group list.
        assertEquals(1, games.getDepth());
        RecyclerView.ViewHolder game = await(() -> row(games, 1));
        assertTrue(games.resultAdapter instanceof SearchResultAdapter);
        // One game, a.sgf, is the only game that holds the pattern.
        assertEquals(1, games.resultAdapter.getItemCount());
        game.itemView.findViewById(R.id.search_result_game_frame).performClick();

        Intent edit = shadowOf(act).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(EditorAct.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getData().toString(), edit.getData().toString().endsWith("a.sgf"));
        // Game number 0 is the first game in a.sgf.
        assertEquals(0, edit.getIntExtra("net.alromex.hactar.gamenro", -1));
        // the editor maps the node number through the packed game: the matching move, B pd
        Game a = new SGFFile(new String(Files.readAllBytes(new File(app.getFilesDir(), "games/a.sgf").toPath()),
                StandardCharsets.UTF_8)).getGame(0);
        // The node number is the one the result row carries; searchGame maps it onto the parsed
        // game the way the editor does.
        Node at = PackedGame.searchGame(a, edit.getIntExtra("net.alromex.hactar.nodenro", -1));
        // Colour 1 at (15, 3) is the drawn black stone.
        assertEquals(1, at.getBoardMove().getColor());
        assertEquals(BoardPosition.getPosition(15, 3), at.getBoardMove().getPosition());
    }
}
