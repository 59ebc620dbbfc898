/*
 * A Room database base class that exposes a GameStore, carries the version 1 to 2 schema
 * migration, and can seed an empty store with one root directory record. The migration inspects
 * SgfDbFile's columns before altering the table. This lets it run against a schema that already
 * has the sourceUri column.
 */
package net.alromex.android.datastore;

import android.database.Cursor;

import app.sgf.GameRecord;
import app.sgf.GameStore;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class SgfDbStore extends RoomDatabase
{
    /**
     * The column is added only when absent, so the ALTER does not fail on a database that already
     * has it. The index uses IF NOT EXISTS for the same reason, so running this migration twice
     * leaves the schema unchanged.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            if (!columnExists(database, "SgfDbFile", "sourceUri"))
            {
                database.execSQL("ALTER TABLE 'SgfDbFile' ADD COLUMN 'sourceUri' TEXT");
            }
            String ix = "CREATE INDEX IF NOT EXISTS `index_SgfDbFile_sourceUri` ON `SgfDbFile`(`sourceUri`)";
            database.execSQL(ix);
        }
    };

    private static boolean hasColumn(SupportSQLiteDatabase database,
                                     String table,
                                     String column)
    {
        try (Cursor metadata = database.query(
                "select count(*) from pragma_table_info('" + table +
                        "') where name='" + column + "'"))
        {
            if (metadata != null)
            {
                if (metadata.moveToNext())
                {
                    if (metadata.getInt(0) > 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean columnExists(SupportSQLiteDatabase db,
                                String table,
                                String column)
    {
        return hasColumn(db, table, column);
    }

    public abstract GameStore getDocumentStore();

    /**
     * Inserts a single visible record of directory type only when the store counts zero games.
     * Calls after the first insert do nothing.
     */
    public void ensureRootDirectory()
    {
        GameStore store = getDocumentStore();
        int count = store.countGames();
        if (count == 0)
        {
            GameRecord root = new GameRecord();
            root.visible = true;
            root.collectionDesc = "vnd.android.document/directory";
            root.collectionIcon = "";
            store.insert(root);
        }
    }
}
