/*
 * Builds a real search index in a Robolectric app and queries it the way the app does.
 * indexTwoGames clears the index's static singletons, writes two SGF files under the app's files
 * folder, registers the documents provider wrapper, adds its tree as a search location and runs
 * one index pass. Each test starts from that state, and tearDown clears the singletons again. Work
 * that reaches the database goes through inBackground, which keeps pumping the main looper while
 * the job runs on another thread, so callbacks posted to the main thread are still delivered. The
 * tests read games back through a plain game source, a text filter or the search service.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.FileNotFoundException;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.alromex.android.content.SgfDocumentProvider;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.protocols.json.search.TextSearchTerm;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.search.engine.TextGameFilter;
import net.alromex.sgf.search.engine.TextSearchFilter;
import net.alromex.sgf.util.DefaultCancelStatus;
import net.alromex.sgf.util.GameIdentity;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.android.search.SearchNode;
import net.alromex.android.search.service.SearchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local index: SGF files written into a search location (the app's own documents folder)
 * are picked up by an index pass; text and pattern searches read it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {

    /**
     * The provider is registered under this authority and the tree URI is built from it, so the
     * resolver routes document calls to the wrapper.
     */
    static final String AUTHORITY = "net.alromex.hactarLite.documents";

    private Application app;

    /**
     * Writes one 19x19 game with a fixed header, the two player names and the move text appended
     * after the root. The moves must begin with ";", as both callers pass them. mkdirs does
     * nothing once the folder exists, and Files.write overwrites a file of the same name.
     */
    static void writeGame(File dir, String name, String black, String white, String moves) throws Exception {
        dir.mkdirs();
        String sgf = "(;GM[1]FF[4]SZ[19]PB[" + black + "]PW[" + white + "]DT[2020-01-01]" + moves + ")";
        Files.write(new File(dir, name).toPath(), sgf.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs off the main thread, as the search service does (Room refuses the main thread). */
    public static <T> T inBackground(Callable<T> job) throws Exception {
        // A fresh single-thread executor runs the job while this thread idles the main looper
        // every 10 ms until the future is done. A job that waits on work posted to the main thread
        // would otherwise never finish.
        Future<T> f = Executors.newSingleThreadExecutor().submit(job);
        while (!f.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Gives the job's value, or throws ExecutionException wrapping whatever the job threw.
        return f.get();
    }

    /**
     * The app's documents provider as Robolectric's ContentResolver can call it: Robolectric
     * queries through the pre-O form, which DocumentsProvider refuses.
     */
    public static class Documents extends ContentProvider {
        final SgfDocumentProvider docs = new SgfDocumentProvider() {
            // SgfDocumentProvider answers no tree access yet (isChildDocument is missing there).
            @Override public boolean isChildDocument(String parent, String doc) {
                // This is a prefix test: any document id that begins with the parent id counts as
                // inside it, so every id starting with "root:" belongs to the tree built in
                // indexTwoGames.
                return doc.startsWith(parent);
            }
        };

        /**
         * Robolectric only attaches the wrapper, so the wrapper hands the inner provider the same
         * context and info before its own attach.
         */
        @Override public void attachInfo(Context context, ProviderInfo info) {
            docs.attachInfo(context, info);
            super.attachInfo(context, info);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, its arguments and the sort order are dropped. Only the URI and projection
            // reach the inner provider, through the Bundle-taking query with no extras.
            return docs.query(uri, projection, (Bundle) null, null);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return docs.openFile(uri, mode);
        }
        @Override public String getType(Uri uri) { return docs.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The index's singletons outlive Robolectric's application: each test gets its own. */
    public static void resetIndex() throws Exception {
        // Each pair names a class and one of its static fields; the loop makes the field
        // accessible and stores null in it. A misspelt class or field name fails the calling test
        // with ClassNotFoundException or NoSuchFieldException.
        String[][] singletons = {{SearchManager.class.getName(), "instance"},
                {SearchDbProvider.class.getName(), "db"}, {StorageLocationsViewModel.class.getName(), "instance"},
                {"net.alromex.android.datastore.SgfDbStoreProvider", "store"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Writes two games into the app's documents folder, adds that folder as a search location
     * and indexes it, giving the number of indexed files.
     * a.sgf: B pd, W dp, B pq, W dd; b.sgf: B qd, W dc, B pq, W oc.
     */
    public static int indexTwoGames(Application app) throws Exception {
        // Cleared first, so this test doesn't start from the singletons an earlier test left
        // behind.
        resetIndex();
        // The text search test relies on b.sgf's black player appearing in no other file. Both
        // files share the point pq, but only a.sgf has a black stone at pd.
        File games = new File(app.getFilesDir(), "games");
        writeGame(games, "a.sgf", "Honinbo Shusaku", "Gennan Inseki", ";B[pd];W[dp];B[pq];W[dd]");
        writeGame(games, "b.sgf", "Go Seigen", "Kitani Minoru", ";B[qd];W[dc];B[pq];W[oc]");
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and guards both reads and writes with MANAGE_DOCUMENTS, so each field set
        // here is required.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(Documents.class).create(info);
        // The tree covers document id "root:". Under the prefix rule in the wrapper, every id
        // starting with it lies inside the tree.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root:");
        // A persistable read grant on the tree is taken before the location is added.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        StorageLocationsViewModel locations = StorageLocationsViewModel.getInstance();
        locations.addLocation(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Adding a location completes asynchronously. This polls every 10 ms, idling the main
        // looper so posted work runs, until the list's value is non-null and has at least one
        // entry.
        while (locations.getLocationList().getValue() == null || locations.getLocationList().getValue().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This is the indexed-file count from the status after the pass: 2 when both files were
        // read.
        return runIndexPass(app);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Robolectric gives each test a new application, so the singletons are cleared again
        // rather than left for the next test.
        resetIndex();
    }

    private static int runIndexPass(Application app) throws Exception {
        // Runs one index pass off the main thread. The status snapshot is taken only after
        // runSearch has returned, so the count reflects that pass.
        return inBackground(() -> {
            SearchManager manager = SearchManager.getInstance();
            manager.runSearch(app, new DefaultCancelStatus(), false, false);
            return manager.createStatus(false).getIndexedFiles();
        });
    }

    @Test
    public void indexPicksUpTheFiles() throws Exception {
        assertEquals(2, indexTwoGames(app));
    }

    @Test
    public void textSearchByPlayerReadsTheIndex() throws Exception {
        indexTwoGames(app);
        TextSearchCondition condition = new TextSearchCondition();
        // PB is the SGF black-player property. The term asks for games whose black player matches
        // the name written into b.sgf.
        condition.setConditions(Collections.singletonList(new TextSearchTerm("PB", "like", "Go Seigen")));
        List<String> found = inBackground(() -> {
            // The text filter wraps the index's game source and passes on only the games its
            // condition accepts.
            SearchGameSource<GameIdentity> source = new TextSearchFilter<>(
                    SearchManager.getInstance().createSource(app, new DefaultCancelStatus()),
                    new TextGameFilter<GameIdentity>(condition));
            List<String> uris = new ArrayList<>();
            // getNextGame gives null once the source is exhausted, which ends the loop. Each game
            // adds its URI string.
            for (PackedGame<GameIdentity> g; (g = source.getNextGame()) != null; )
                uris.add(g.getGameData().getUriString());
            return uris;
        });
        assertEquals(1, found.size());
        assertTrue(found.get(0).endsWith("b.sgf"));
    }

    @Test
    public void patternSearchFindsTheGameWithItsContinuation() throws Exception {
        indexTwoGames(app);
        // The pattern is a single black stone set up at pd on an otherwise empty 19x19 board.
        Game g = new SGFFile("(;SZ[19]AB[pd])").getGame(0);
        // The area is computed from that same pattern game, and the builder gets a match limit of
        // 30.
        SearchPatternBoard pattern = new SearchPatternBoard.Builder()
                .setGame(g, g.getRootNode()).setArea(BoardArea.getArea(g)).setMatchLimit(30).create();
        // Position results are asked for, and LOCAL is the only source name in the set.
        SearchNode node = new SearchNode(pattern, null, new SearchParams(SearchParams.SEARCH_RESULT_POSITIONS, 1, 1,
                new HashSet<>(Collections.singletonList("LOCAL")), null, null));
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        List<ResultRow> rows = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // startSearch gives the id used to read results and records a start request. Robolectric
        // only records started services, so the test takes that intent and delivers it to
        // onStartCommand itself.
        String id = service.startSearch(node);
        Intent start = shadowOf(app).getNextStartedService();
        service.onStartCommand(start, 0, 1);
        service.readResults(id, new SearchListener() {
            public void searchStart(SearchHandle handle) {}
            // Each results call replaces the list, so rows always holds the latest batch.
            public void searchResults(CancelStatus s, List<ResultRow> d) { rows.clear(); rows.addAll(d); }
            // Both completion and cancellation release the latch, so the wait below ends either
            // way.
            public void searchDone() { done.countDown(); }
            public void searchCancelled() { done.countDown(); }
        });
        // The wait runs off the main thread, so the main looper keeps being idled and the
        // service's posted work can reach the listener. The await result is ignored, so a timeout
        // shows up only in the checks below.
        inBackground(() -> done.await(60, TimeUnit.SECONDS));
        // Game a has the stone exactly (white answers at dp); game b's stone at qd is a near match.
        ResultRow exact = rows.get(0);
        assertEquals(0, exact.getDiff());
        assertEquals(1, exact.size());
        assertEquals(2, exact.getSearchDeviation().getColor(0));
        // dp in SGF letters counts from a as 0: d is column 3 and p is row 15.
        assertEquals(3, exact.getSearchDeviation().getPosition(0).getX());
        assertEquals(15, exact.getSearchDeviation().getPosition(0).getY());
        // The exact match must come first, and the second row must differ from the pattern.
        assertTrue(rows.get(1).getDiff() > 0);
    }

    @Test
    public void aPendingUpdateServesEachIndexedGameOnce() throws Exception {
        indexTwoGames(app);
        List<String> found = inBackground(() -> {
            // After the version is committed, the source must still give two games, one per
            // indexed file.
            SearchManager.getInstance().commitVersion();
            SearchGameSource<GameIdentity> source = SearchManager.getInstance().createSource(app, new DefaultCancelStatus());
            List<String> uris = new ArrayList<>();
            for (PackedGame<GameIdentity> g; (g = source.getNextGame()) != null; )
                uris.add(g.getGameData().getUriString());
            return uris;
        });
        assertEquals(2, found.size());
    }
}
