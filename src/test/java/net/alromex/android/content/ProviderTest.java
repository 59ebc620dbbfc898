/*
 * Runs the app's Provider inside Robolectric and checks it only through a ContentResolver. Levels
 * imported with DbGameCollection.importLevels come back sorted by level and can be addressed by
 * id. A delete on an id URI leaves other rows alone. A game saved in GameDatabase is served as an
 * SGF stream and listed among the games. Unknown URIs raise IllegalArgumentException. setUp must
 * run before every test: it looks up the manifest entry for SgfContract.AUTHORITY and registers a
 * Provider under it, so that every later resolver call reaches that instance.
 */
package net.alromex.android.content;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.sgf.GameDatabase;
import net.alromex.android.StubServerHelper;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.sgf.SGFFile;

/** The app's own provider under the authority that AccessChecker gives and the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The application's resolver; once setUp has run, calls on SgfContract URIs go to the Provider
     * created there.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        StubServerHelper.resetDatabase();
        Context ctx = RuntimeEnvironment.getApplication();
        // A null result means no manifest entry carries SgfContract.AUTHORITY, so the message
        // points at a mismatch between the two rather than at the provider's code.
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(SgfContract.AUTHORITY, 0);
        assertNotNull("manifest authority differs from AccessChecker's", info);
        // create(info) attaches the provider to the resolver under info's authority, with the
        // settings the manifest declares.
        Robolectric.buildContentProvider(Provider.class).create(info);
        resolver = ctx.getContentResolver();
    }

    /** Levels stored through the provider (as an import does) come back by collection, in level order. */
    @Test
    public void answersAQueryForLevels() {
        // Each row is collection, level, a value this test never reads, and state. The level-2 row
        // goes in first, so the sorted result shows that the order comes from the provider and not
        // from insertion.
        ArrayList<List<String>> levels = new ArrayList<>();
        levels.add(Arrays.asList("cg1-0", "2", "=i09", "won"));
        levels.add(Arrays.asList("cg1-0", "0", "=i09", "played"));
        DbGameCollection.importLevels(levels);

        List<String> states = new ArrayList<>();
        long firstId;
        // Only the collection is selected and no sort order is passed, so the 0-then-2 order
        // asserted below must come from the provider.
        try (Cursor c = resolver.query(SgfContract.LevelsContract.CONTENT_URI, SgfContract.LevelsContract.PROJECTION,
                "lvlcoll=?", new String[]{"cg1-0"}, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 of the projection is read as the row id, which is used below to build an id
            // URI.
            firstId = c.getLong(0);
            do {
                // Columns 2 and 4 are read as level and state, which gives entries such as
                // 0:played.
                states.add(c.getInt(2) + ":" + c.getString(4));
            } while (c.moveToNext());
        }
        assertEquals(Arrays.asList("0:played", "2:won"), states);

        // one row by its id
        try (Cursor c = resolver.query(Uri.withAppendedPath(SgfContract.LevelsContract.CONTENT_URI, Long.toString(firstId)),
                SgfContract.LevelsContract.PROJECTION, null, null, null)) {
            // Appending the id to CONTENT_URI selects exactly one row without any selection
            // string.
            assertEquals(1, c.getCount());
        }
    }

    /** A selection narrows the delete of one row by id; it never reaches other rows. */
    @Test
    public void deletesOnlyTheRowOfItsId() {
        // Two rows in one collection, so deleting one of them leaves exactly one to count.
        ArrayList<List<String>> levels = new ArrayList<>();
        levels.add(Arrays.asList("cg1-0", "0", "=i09", "played"));
        levels.add(Arrays.asList("cg1-0", "1", "=i09", "won"));
        DbGameCollection.importLevels(levels);
        long firstId;
        try (Cursor c = resolver.query(SgfContract.LevelsContract.CONTENT_URI, SgfContract.LevelsContract.PROJECTION,
                "lvlcoll=? AND level=?", new String[]{"cg1-0", "0"}, null)) {
            assertTrue(c.moveToFirst());
            firstId = c.getLong(0);
        }
        // The selection matches the states of both rows, yet the count must be 1. The id in the
        // URI has to restrict the delete and must not be replaced by the selection.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(SgfContract.LevelsContract.CONTENT_URI, Long.toString(firstId)),
                "state=? OR state=?", new String[]{"played", "won"}));
        try (Cursor c = resolver.query(SgfContract.LevelsContract.CONTENT_URI, SgfContract.LevelsContract.PROJECTION,
                "lvlcoll=?", new String[]{"cg1-0"}, null)) {
            // Only the level-1 row remains.
            assertEquals(1, c.getCount());
        }
    }

    /** A game saved in the game database is streamed as SGF under gameSGF/uuid. */
    @Test
    public void streamsAGamesSgf() throws Exception {
        // A random UUID keeps this game apart from anything already saved; the SGF text is parsed
        // and its first game is saved under that id.
        UUID id = UUID.randomUUID();
        GameDatabase.getInstance().saveGame(id, new SGFFile("(;GM[1]SZ[9];B[cc];W[gg])").getGame(0));
        Uri uri = Uri.withAppendedPath(SgfContract.GameSgfContract.CONTENT_URI, id.toString());

        assertArrayEquals(new String[]{"application/x-go-sgf"}, resolver.getStreamTypes(uri, "application/*"));
        assertNull(resolver.getStreamTypes(uri, "text/*"));
        String sgf;
        try (InputStream in = resolver.openInputStream(uri)) {
            // The whole stream is read as UTF-8; only the two move properties are checked, not the
            // exact text.
            sgf = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(sgf, sgf.contains("B[cc]") && sgf.contains("W[gg]"));

        // listed among the games, newest first
        try (Cursor c = resolver.query(SgfContract.GamesContract.CONTENT_URI, SgfContract.GamesContract.PROJECTION,
                null, null, null)) {
            // Column 1 of the games projection holds the UUID, and the game just saved must be the
            // first row.
            assertTrue(c.moveToFirst());
            assertEquals(id.toString(), c.getString(1));
        }
    }

    /** What the provider does not serve is refused, not answered with another table. */
    @Test
    public void refusesWhatItDoesNotServe() throws Exception {
        // A last path segment that is not a UUID must make openInputStream throw
        // IllegalArgumentException, rather than return a stream.
        Uri notAGame = Uri.withAppendedPath(SgfContract.GameSgfContract.CONTENT_URI, "not-a-uuid");
        try {
            resolver.openInputStream(notAGame);
            fail("opened " + notAGame);
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A table name the provider does not match under BASE_URI must likewise throw instead
            // of returning a cursor.
            resolver.query(Uri.withAppendedPath(SgfContract.BASE_URI, "users"), null, null, null, null);
            fail("queried an unknown table");
        } catch (IllegalArgumentException expected) {
        }
    }
}
