/*
 * Builds the Room database SgfDbStore on a file named sgf-db, with the 1-to-2 migration
 * registered, and checks its document store. The root directory is made only once however often
 * ensureRootDirectory runs. A game that is inserted is found again by parent and name. A database
 * written by hand in the version 1 layout opens through the migration and keeps its rows.
 */
package net.alromex.android.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.sgf.GameRecord;
import app.sgf.GameStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SgfDbStoreTest {

    /**
     * Both tests use the same file name, so the migration test's hand-made file is the one Room
     * opens. Main-thread queries are allowed because the tests call the DAO directly.
     */
    private SgfDbStore open(Context ctx) {
        return Room.databaseBuilder(ctx, SgfDbStore.class, "sgf-db")
                .addMigrations(SgfDbStore.MIGRATION_1_2).allowMainThreadQueries().build();
    }

    @Test
    public void rootDirectoryOnceAndGamesStored() {
        Context ctx = RuntimeEnvironment.getApplication();
        SgfDbStore db = open(ctx);
        db.ensureRootDirectory();
        // The second call must not add another root: countGames returns 1, so the root itself is
        // counted once.
        db.ensureRootDirectory();
        GameStore store = db.getDocumentStore();
        assertEquals(1, store.countGames());

        GameRecord rec = new GameRecord();
        // collectionId and collectionIcon carry the parent and name that findGame(1, "game.sgf")
        // looks up below.
        rec.collectionId = 1L;
        rec.collectionIcon = "game.sgf";
        rec.sgf = "(;SZ[9])".getBytes();
        long uid = store.insert(rec);
        GameRecord read = store.findGame(1, "game.sgf");
        assertNotNull(read);
        // The id that insert returns is the rowId of the record read back.
        assertEquals(uid, read.rowId);
        assertEquals("(;SZ[9])", new String(read.sgf));
        db.close();
    }

    /** A store of schema 1 (no sourceUri) opens after the 1 -> 2 migration and keeps its rows. */
    @Test
    public void migratesVersionOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        // getDatabasePath gives the file Room uses for the name sgf-db, so the database built here
        // is the one opened below.
        File file = ctx.getDatabasePath("sgf-db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The table and its indexes follow the version 1 layout. After migrating, Room checks the
        // schema against the entity, so a wrong column or index here makes the open fail.
        old.execSQL("CREATE TABLE `SgfDbFile` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parent` INTEGER,"
                + " `externalUri` TEXT, `serverId` TEXT, `locallyModified` INTEGER, `displayName` TEXT,"
                + " `mimetype` TEXT, `directory` INTEGER NOT NULL, `modified` INTEGER NOT NULL,"
                + " `externalUpdatePending` INTEGER, `sgf` BLOB)");
        old.execSQL("CREATE INDEX `index_SgfDbFile_modified` ON `SgfDbFile` (`modified`)");
        old.execSQL("CREATE INDEX `index_SgfDbFile_parent` ON `SgfDbFile` (`parent`)");
        old.execSQL("CREATE UNIQUE INDEX `index_SgfDbFile_parent_externalUri_displayName` ON `SgfDbFile` (`parent`, `externalUri`, `displayName`)");
        old.execSQL("CREATE UNIQUE INDEX `index_SgfDbFile_externalUri` ON `SgfDbFile` (`externalUri`)");
        // Parent 1 and the name old.sgf let findGame locate the row after migration; only the NOT
        // NULL columns besides uid are filled.
        old.execSQL("INSERT INTO SgfDbFile (parent, displayName, directory, modified) VALUES (1, 'old.sgf', 0, 5)");
        // Setting version 1 makes Room run MIGRATION_1_2 when open builds the store.
        old.setVersion(1);
        old.close();

        SgfDbStore db = open(ctx);
        GameRecord read = db.getDocumentStore().findGame(1, "old.sgf");
        assertNotNull(read);
        // The migrated row never had a state set, so the field reads null.
        assertTrue(read.state == null);
        db.close();
    }
}
