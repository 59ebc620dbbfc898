/*
 * Drives the tsumego features through their activities under Robolectric. The category screen
 * lists collections per category, and a tapped row starts TsumegoAct, whose fragment holds the
 * problem logic, the solving state and the board; solved counts then flow back into the category
 * and problem lists. setUp resets the database, clears the static cache of collections by
 * reflection, registers the content provider and rewrites the bundled collection's rows into a
 * single folder row. Reflection is also used to reach the category fragment's private adapter and
 * list view. Further tests cover wrong answers, downloading from the local server, importing a
 * folder, resetting statistics and the home-screen widget.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.problems.TsumegoCategoryAdapter;
import app.problems.TsumegoCollection;
import app.sgf.GameDatabase;
import hactarstub.HactarStubServer;
import net.alromex.android.StubServerHelper;
import net.alromex.android.TsumegoAppWidget;
import net.alromex.android.content.Provider;
import net.alromex.android.content.SgfContract;
import net.alromex.android.fileAccess.TsumegoListAct;
import net.alromex.android.fileAccess.lists.TsumegoListFrag;
import net.alromex.android.navigation.SelectTsumegoCategoryAct;
import net.alromex.android.navigation.TsumegoCategoryListFrag;
import net.alromex.android.tsumego.DownloadTsumegoCollectionAct;
import net.alromex.android.tsumego.TsumegoCollectionInfoAct;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;

/**
 * The tsumego jobs driven through the screens: the category list, the solving screen, import,
 * download and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class TsumegoTest {

    @Before
    public void setUp() throws Exception {
        // The reset runs first, so the row rewrites below act on a fresh database.
        StubServerHelper.resetDatabase();
        // Collections are cached per URI across tests, and each test has its own database.
        Field instances = TsumegoCollection.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        Robolectric.setupContentProvider(Provider.class, SgfContract.AUTHORITY);
        // Robolectric's AssetManager.list("problems") names the files under the set folders
        // ("020-0001/kill-straight-three.sgf") where a device names the folder ("020-0001"), so
        // the bundled collection is put back as a device lists it: one row for the folder.
        SQLiteDatabase db = GameDatabase.getInstance().getWritableDatabase();
        // Keeps only the row whose asset path contains kill, and the update then renames that row
        // to the bare folder name.
        db.execSQL("DELETE FROM tsumego_collections WHERE asset_dir LIKE '020-0001/%' AND asset_dir NOT LIKE '%/kill%'");
        db.execSQL("UPDATE tsumego_collections SET asset_dir = '020-0001' WHERE asset_dir LIKE '020-0001/%'");
    }

    /**
     * Polls against a wall-clock deadline: idle the main looper, test the condition, fail with
     * "timed out" once ms have passed, otherwise sleep 20 ms and repeat.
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

    static TsumegoCategoryListFrag categories(SelectTsumegoCategoryAct act) {
        // Finds the fragment by its layout id; the cast fails if the layout puts a different
        // fragment there.
        return (TsumegoCategoryListFrag) act.getSupportFragmentManager().findFragmentById(R.id.tsumego_category_fragment);
    }

    static TsumegoCategoryAdapter adapter(SelectTsumegoCategoryAct act) throws Exception {
        // The adapter field is private in TsumegoCategoryListFrag, so it is read by reflection;
        // renaming that field breaks this helper and every test that uses it.
        Field f = TsumegoCategoryListFrag.class.getDeclaredField("adapter");
        f.setAccessible(true);
        return (TsumegoCategoryAdapter) f.get(categories(act));
    }

    /** Taps a collection row on the category screen and opens the solving screen it starts. */
    static TsumegoAct openCollection(SelectTsumegoCategoryAct act, int group, int child) throws Exception {
        // onChildSelected must return true for a row that starts something; group and child are
        // positions in the expandable list, so 0, 0 is the first collection of the first group.
        assertTrue(categories(act).onChildSelected(group, child));
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(TsumegoAct.class.getName(), open.getComponent().getClassName());
        TsumegoAct ts = Robolectric.buildActivity(TsumegoAct.class, open).setup().get();
        // The solving state is set once the problem has loaded, and the tests need it before they
        // tap.
        waitFor(() -> ts.tsumegoFragment.tsumegoState != null, 10000);
        return ts;
    }

    /** Taps a point on the board; the reply of the problem, if any, comes after its delay. */
    static void tap(TsumegoFrag frag, BoardPosition p) {
        // A tap is a select on the active tool followed by onPointMoved at the same point; idling
        // 500 ms of looper time lets the problem's delayed reply be posted.
        frag.board.activeTool.selectPoint(p.getX(), p.getY());
        frag.onPointMoved(p.getX(), p.getY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static List<BoardPosition> continuations(Node node) {
        List<BoardPosition> out = new ArrayList<>();
        // Collects the board positions of the node's direct continuations in the tree's order.
        for (Node n : node.getContinuations())
            out.add(n.getBoardMove().getPosition());
        return out;
    }

    /** Of the three points of a straight three, the middle (the vital point), whatever the rotation. */
    static BoardPosition middle(List<BoardPosition> ps) {
        // Picks the point with the smallest sum of Manhattan distances to all the points. For
        // three in a row such as (2,0), (3,0), (4,0), each end sums 1 + 2 = 3 and the middle sums
        // 1 + 1 = 2, so the middle wins in any orientation; ties keep the first point found.
        BoardPosition best = null;
        int bestSum = Integer.MAX_VALUE;
        for (BoardPosition p : ps) {
            int sum = 0;
            for (BoardPosition q : ps)
                sum += Math.abs(p.getX() - q.getX()) + Math.abs(p.getY() - q.getY());
            if (sum < bestSum) {
                bestSum = sum;
                best = p;
            }
        }
        return best;
    }

    static String status(TsumegoFrag frag) {
        // Reads the status line text, which the tests compare against the solved and refuted
        // string resources.
        return ((TextView) frag.getView().findViewById(R.id.tsumego_status)).getText().toString();
    }

    static SelectTsumegoCategoryAct categoryScreen() {
        // Builds a fresh category screen on each call, so its counts reflect the database at that
        // moment.
        return Robolectric.buildActivity(SelectTsumegoCategoryAct.class).setup().get();
    }

    @Test
    public void theFirstBundledProblemIsSolvedAndCounted() throws Exception {
        SelectTsumegoCategoryAct cat = categoryScreen();
        TsumegoCategoryAdapter ad = adapter(cat);
        // the bundled collection 020-0001 is the beginners' first one, before any problem is seen
        TsumegoCategoryAdapter.CategoryRow row = (TsumegoCategoryAdapter.CategoryRow) ad.getChild(0, 0);
        // The first row carries category 20 and shows 0% before any problem is solved.
        assertEquals(20, row.category);
        assertEquals("0%", row.percent.toString());

        TsumegoAct ts = openCollection(cat, 0, 0);
        TsumegoFrag frag = ts.tsumegoFragment;
        assertEquals("kill-straight-three.sgf", ts.sgfName);
        Node problem = frag.tsumegoLogic.getProblemNode();
        // Plays the middle of the candidate first moves, the one the problem answers instead of
        // refuting.
        tap(frag, middle(continuations(problem)));
        // the reply came: the player is to move again, one move further
        Node reply = frag.tsumegoState.currentNode();
        assertNotSame(problem, reply);
        // After the reply the player is to move again, so the next colour differs from the colour
        // of the reply.
        assertNotEquals(frag.tsumegoState.nextMoveColor(), reply.getBoardMove().getColor());
        assertFalse(frag.tsumegoState.isPhaseSolved());

        // Any continuation of the reply is taken as finishing the problem, so the first one is
        // played.
        tap(frag, continuations(reply).get(0));
        assertTrue(frag.tsumegoState.isTsumegoSolved());
        assertEquals(ts.getString(R.string.tsumego_status_solved), status(frag));
        // One solved problem out of the collection's two gives 50% in the title.
        assertEquals(1, ts.collection.countSolved());
        assertTrue(ts.getTitle().toString(), ts.getTitle().toString().contains("50% solved"));

        // the category list shows the new counts: solved/visited/size
        cat = categoryScreen();
        row = (TsumegoCategoryAdapter.CategoryRow) adapter(cat).getChild(0, 0);
        assertEquals("50%", row.percent.toString());
        // 1/1/2 means one problem solved, one visited, and two in all.
        assertEquals("1/1/2", row.counts.toString());

        // the problem list marks the solved one; "next" goes on to the unsolved one
        TsumegoListAct la = Robolectric.buildActivity(TsumegoListAct.class,
                new Intent("net.alromex.android.tsumego.OPEN_URI", ts.collectionUri)).setup().get();
        TsumegoListFrag lf = (TsumegoListFrag) la.getSupportFragmentManager().findFragmentById(R.id.tsumego_list_fragment);
        // The list loads asynchronously, and two rows must appear, one per problem.
        waitFor(() -> lf.getListAdapter() != null && lf.getListAdapter().getCount() == 2, 10000);
        assertEquals(View.VISIBLE, solvedMark(lf, 0));
        assertEquals(View.GONE, solvedMark(lf, 1));
        // nextProblem must move on to the unsolved second problem and give it a fresh, unsolved
        // state.
        ts.nextProblem(null);
        waitFor(() -> "live-straight-three.sgf".equals(ts.sgfName) && frag.tsumegoState != null
                && !frag.tsumegoState.isTsumegoSolved(), 10000);
    }

    static int solvedMark(TsumegoListFrag lf, int position) {
        // Builds the row view straight from the adapter with no recycled view, then reads the
        // solved marker's visibility.
        View row = lf.getListAdapter().getView(position, null, lf.getListView());
        return row.findViewById(R.id.filebrowser_rowstatus).getVisibility();
    }

    @Test
    public void aWrongMoveIsMarkedWrongAndTheSolutionIsShown() throws Exception {
        TsumegoAct ts = openCollection(categoryScreen(), 0, 0);
        TsumegoFrag frag = ts.tsumegoFragment;
        List<BoardPosition> moves = continuations(frag.tsumegoLogic.getProblemNode());
        // Removing the right move leaves only refuted first moves, so moves.get(0) is a wrong
        // answer.
        BoardPosition right = middle(moves);
        moves.remove(right);
        tap(frag, moves.get(0));
        assertTrue(frag.tsumegoState.isWrong());
        assertEquals(ts.getString(R.string.tsumego_status_refuted), status(frag));
        // A wrong answer adds nothing to the solved count.
        assertEquals(0, ts.collection.countSolved());

        // restart, then the solution marks the right move on the board
        assertTrue(frag.restartButton.isEnabled());
        // Restart must clear the wrong flag before the solution is shown.
        frag.restartButton.performClick();
        assertFalse(frag.tsumegoState.isWrong());
        frag.showSolutionButton.performClick();
        assertTrue(frag.showSolutionButton.isSelected());
        // Navigation symbols map board positions to symbol codes, and with the solution on, the
        // right move must carry code 2.
        assertEquals(Integer.valueOf(2), frag.extraDisplay.getNavigationSymbols(frag.getCurrentNode()).get(right));
    }

    /** "Previous" on the first problem seen keeps it, rather than opening one not yet seen. */
    @Test
    public void previousOnTheFirstProblemKeepsIt() throws Exception {
        TsumegoAct ts = openCollection(categoryScreen(), 0, 0);
        String first = ts.sgfName;
        // Previous on the first problem must leave the current problem name unchanged.
        ts.previousProblem(null);
        assertEquals(first, ts.sgfName);
    }

    /** The context menu of a collection row, as a long press on it opens it. */
    static MenuItem deleteItem(SelectTsumegoCategoryAct act, int group, int child) throws Exception {
        TsumegoCategoryListFrag frag = categories(act);
        Field f = TsumegoCategoryListFrag.class.getDeclaredField("listView");
        f.setAccessible(true);
        ExpandableListView list = (ExpandableListView) f.get(frag);
        // Builds a real platform menu so onCreateContextMenu can fill it without a long press.
        ContextMenu menu = new ContextMenuBuilder(act);
        // The menu info carries the packed child position, as the expandable list passes it for a
        // long press on that row; the target view is null.
        frag.onCreateContextMenu(menu, list, new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(group, child), 0));
        return menu.findItem(R.id.tsumego_context_collection_delete);
    }

    @Test
    public void aCollectionIsDownloadedAndMayBeDeletedUnlikeABundledOne() throws Exception {
        // Starts the local server the download screen fetches from; the finally block stops it
        // even when an assertion fails.
        HactarStubServer server = StubServerHelper.start();
        try {
            StubServerHelper.resetAccess();
            SelectTsumegoCategoryAct cat = categoryScreen();
            cat.findViewById(R.id.tsumego_get_more_button).performClick();
            // The get-more button starts the download screen for a result, and only its intent is
            // kept.
            Intent get = shadowOf(cat).getNextStartedActivityForResult().intent;
            assertEquals(DownloadTsumegoCollectionAct.class.getName(), get.getComponent().getClassName());
            DownloadTsumegoCollectionAct dl = Robolectric.buildActivity(DownloadTsumegoCollectionAct.class, get).setup().get();
            // Takes the list as the first child of the screen's content view.
            ListView list = (ListView) ((android.view.ViewGroup) dl.findViewById(android.R.id.content)).getChildAt(0);
            waitFor(() -> list.getAdapter().getCount() > 0, 20000);
            // The listing is fetched in the background, so up to 20 s are allowed; the first
            // entry's label must begin with the collection's name.
            assertTrue(list.getAdapter().getItem(0).toString().startsWith("Basic life and death"));
            list.performItemClick(null, 0, 0);
            waitFor(dl::isFinishing, 20000);
            // The result carries the new collection's URI, and that collection must hold 3
            // problems.
            Uri uri = shadowOf(dl).getResultIntent().getData();
            assertEquals(3, TsumegoCollection.get(dl, uri).size());

            // listed among the beginners' collections, and this one may be deleted
            cat = categoryScreen();
            TsumegoCategoryAdapter ad = adapter(cat);
            // The downloaded collection joins the bundled one in the first group, making two
            // children.
            assertEquals(2, ad.getChildrenCount(0));
            // The test does not assume an order for the two rows, so it finds the child whose id
            // equals the URI's id; the other row is the bundled collection.
            int child = ad.getChildId(0, 0) == ContentUris.parseId(uri) ? 0 : 1;
            assertEquals(ContentUris.parseId(uri), ad.getChildId(0, child));
            assertTrue(deleteItem(cat, 0, child).isEnabled());
            // Delete must be enabled for the downloaded collection and disabled for the bundled
            // one, 1 - child being the other row.
            assertFalse(deleteItem(cat, 0, 1 - child).isEnabled());

            // and opened like the bundled one, at its first problem
            TsumegoAct ts = openCollection(cat, 0, child);
            // Opening the downloaded collection must land on tsumego1, its first problem.
            assertEquals("tsumego1", ts.sgfName);
        } finally {
            StubServerHelper.stop(server);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFolderOfProblemsIsImportedAsACollectionAndOneOpened() throws Exception {
        // The folder holds two SGF problems and one text file; the count of two checked below
        // shows that only the .sgf files become problems.
        File dir = folder.newFolder("mine");
        Files.write(new File(dir, "a-capture.sgf").toPath(),
                "(;GM[1]FF[4]SZ[9]AB[bb][cb][da]AW[ba][ca]PL[B];B[aa])".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b-atari.sgf").toPath(),
                "(;GM[1]FF[4]SZ[9]AB[dc][cd][ed]AW[dd]PL[B];B[de])".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "notes.txt").toPath(), "not a problem".getBytes(StandardCharsets.UTF_8));

        // "add own": the folder browser hands back the folder, the info screen stores it
        SelectTsumegoCategoryAct cat = categoryScreen();
        cat.findViewById(R.id.tsumego_add_custom_button).performClick();
        Intent browse = shadowOf(cat).getNextStartedActivityForResult().intent;
        // The for-result start also lands in the plain started-activity queue; taking it out here
        // leaves that queue for the info screen started after the result.
        shadowOf(cat).getNextStartedActivity();
        // Hands back the folder as a file URI in place of the folder browser's reply.
        shadowOf(cat).receiveResult(browse, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        Intent[] info = new Intent[1];
        // The one-element array lets the lambda store the intent it polled, since a local variable
        // captured by a lambda must be effectively final.
        waitFor(() -> (info[0] = shadowOf(cat).getNextStartedActivity()) != null, 10000);
        assertEquals(TsumegoCollectionInfoAct.class.getName(), info[0].getComponent().getClassName());
        TsumegoCollectionInfoAct ia = Robolectric.buildActivity(TsumegoCollectionInfoAct.class, info[0]).setup().get();
        // saveCollection is called with null instead of a click; the screen must finish within 20
        // s once the collection is stored.
        ia.saveCollection(null);
        waitFor(ia::isFinishing, 20000);

        // the custom group lists it with its two problems, then the "add own" row
        SelectTsumegoCategoryAct cat2 = categoryScreen();
        TsumegoCategoryAdapter ad = adapter(cat2);
        // The group at index 4 must have two children: the imported collection first, then the
        // add-own row.
        assertEquals(2, ad.getChildrenCount(4));
        TsumegoCategoryAdapter.CategoryRow row = (TsumegoCategoryAdapter.CategoryRow) ad.getChild(4, 0);
        // The collection's title comes from the folder name.
        assertEquals("mine", row.title.toString());
        assertTrue(deleteItem(cat2, 4, 0).isEnabled());
        // Rebuilds the collection URI from the row id under the collections content URI.
        Uri uri = ContentUris.withAppendedId(SgfContract.TsumegoCollectionsContract.CONTENT_URI, row.id);

        // its problem list, and the second problem opened from it
        TsumegoListAct la = Robolectric.buildActivity(TsumegoListAct.class,
                new Intent("net.alromex.android.tsumego.OPEN_URI", uri)).setup().get();
        TsumegoListFrag lf = (TsumegoListFrag) la.getSupportFragmentManager().findFragmentById(R.id.tsumego_list_fragment);
        waitFor(() -> lf.getListAdapter() != null && lf.getListAdapter().getCount() == 2, 10000);
        // Position 1 must open b-atari.sgf, the second of the two problems by name.
        lf.getListView().performItemClick(null, 1, 1);
        Intent open = shadowOf(la).getNextStartedActivity();
        TsumegoAct ts = Robolectric.buildActivity(TsumegoAct.class, open).setup().get();
        waitFor(() -> ts.tsumegoFragment.tsumegoState != null, 10000);
        assertEquals("b-atari.sgf", ts.sgfName);
    }

    @Test
    public void statisticsOfASingleOpenedProblemMayBeReset() throws Exception {
        File sgf = folder.newFile("one.sgf");
        Files.write(sgf.toPath(), "(;GM[1]FF[4]SZ[9]AB[dc][cd][ed]AW[dd]PL[B];B[de])".getBytes(StandardCharsets.UTF_8));
        // The OPEN_SGF action opens one file on its own, outside any stored collection.
        TsumegoAct ts = Robolectric.buildActivity(TsumegoAct.class,
                new Intent("net.alromex.android.tsumego.OPEN_SGF", Uri.fromFile(sgf))).setup().get();
        waitFor(() -> ts.tsumegoFragment.tsumegoState != null, 10000);
        // dialogResetStat is called with null, and the screen must stay open afterwards.
        ts.dialogResetStat(null);
        assertFalse(ts.isFinishing());
    }

    @Test
    public void theWidgetShowsTheCurrentProblem() throws Exception {
        TsumegoAct ts = openCollection(categoryScreen(), 0, 0);
        // Colour 1 is taken as black here, which picks the label string expected below.
        boolean black = ts.tsumegoFragment.tsumegoState.nextMoveColor() == 1;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ts));
        // The shadow creates a TsumegoAppWidget instance with this layout and returns its id, and
        // getViewFor then gives the inflated views.
        int id = widgets.createWidget(TsumegoAppWidget.class, R.layout.tsumego_appwidget);
        View view = widgets.getViewFor(id);
        assertEquals(ts.getString(black ? R.string.tsumego_status_black : R.string.tsumego_status_white),
                ((TextView) view.findViewById(R.id.tsumego_appwidget_label)).getText().toString());
        // the board of the problem, not the placeholder picture
        assertTrue(((ImageView) view.findViewById(R.id.tsumego_appwidget_button)).getDrawable() instanceof BitmapDrawable);

        // its "next" moves the collection on, and a tap on it opens that problem
        new TsumegoAppWidget().onReceive(ts, new Intent("net.alromex.android.appwidget.NEXT_PROBLEM").setPackage(ts.getPackageName()));
        assertEquals("live-straight-three.sgf", ts.collection.getCurrent(ts));
        // OPEN_LAST without data must open the problem the widget moved to.
        TsumegoAct last = Robolectric.buildActivity(TsumegoAct.class,
                new Intent("net.alromex.android.tsumego.OPEN_LAST")).setup().get();
        assertEquals("live-straight-three.sgf", last.sgfName);
    }
}
