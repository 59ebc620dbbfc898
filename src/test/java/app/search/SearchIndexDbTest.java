/*
 * Tests SearchDao against an in-memory Room database that is built before each test and closed
 * after it; main-thread queries are allowed so the DAO can be called directly. game() builds a 19
 * x 19 record with a three-byte sequence and only a black player; file() builds the file row for
 * one document ID under root 1, with no id set. The tests check that insertGames stores a file
 * together with its games, and that inserting again with the stored row replaces the games without
 * adding a second file.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import net.alromex.android.search.scoped.SearchDbStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local index's Room store ("search-db" schema) and the DAO's own rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchIndexDbTest {

    private SearchDbStore store;
    private SearchDao dao;

    @Before
    public void open() {
        store = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SearchDbStore.class)
                .allowMainThreadQueries().build();
        dao = store.getSearchDao();
    }

    @After
    public void close() {
        store.close();
    }

    private static SearchGameRecord game(String black) {
        SearchGameRecord g = new SearchGameRecord();
        // White is never set, and the first test checks that it comes back as null.
        g.xSize = g.ySize = 19;
        g.sequence = new byte[] {1, 2, 3};
        g.black = new PlayerInfo();
        g.black.name = black;
        g.black.rankInt = 5;
        return g;
    }

    private static SearchFile file(long modified) {
        SearchFile f = new SearchFile();
        f.root = 1;
        f.documentId = "root:games/a.sgf";
        // The timestamp is a parameter so the second test can tell the updated row from the first
        // one.
        f.lastModified = modified;
        return f;
    }

    @Test
    public void storesFileWithItsGames() {
        // file() leaves id unset; the stored row gets the id that findFileByDocId returns next.
        dao.insertGames(file(100), Collections.singletonList(game("Honinbo Shusaku")));

        SearchFile stored = dao.findFileByDocId(1, "root:games/a.sgf");
        List<SearchGameRecord> games = dao.getGamesForFile(stored.id);
        assertEquals(1, games.size());
        assertEquals("Honinbo Shusaku", games.get(0).black.name);
        // rankInt reads back as an Integer, so the expected value is boxed to compare equal.
        assertEquals(Integer.valueOf(5), games.get(0).black.rankInt);
        assertNull(games.get(0).white);
        // A game's version field leads back to the id of the file row that holds it.
        assertEquals(stored.id, dao.getFile(games.get(0).version).id);
        assertEquals(1, dao.countRoots());
    }

    @Test
    public void changedFileIsRecordedAgainInPlace() {
        dao.insertGames(file(100), Collections.singletonList(game("A")));
        SearchFile stored = dao.findFileByDocId(1, "root:games/a.sgf");
        // The row as stored, id included, with only lastModified changed.
        stored.lastModified = 200;
        dao.insertGames(stored, Collections.singletonList(game("B")));

        SearchFile again = dao.findFileByDocId(1, "root:games/a.sgf");
        // Same id and still one root, with only game B left: the file row is updated in place and
        // its old games are replaced.
        assertEquals(stored.id, again.id);
        assertEquals(200, again.lastModified);
        List<SearchGameRecord> games = dao.getGamesForFile(stored.id);
        assertEquals(1, games.size());
        assertEquals("B", games.get(0).black.name);
        assertEquals(1, dao.countRoots());
    }
}
