package net.alromex.android.datastore;

import android.database.Cursor;

import app.sgf.GameRecord;
import app.sgf.GameStore;
import v1.k0_2;
import w1.b_2;
import z1.g_2;

public abstract class SgfDbStore extends k0_2
{
    static final b_2 MIGRATION_1_2 = new b_2(1, 2)
    {
        @Override
        public void a(g_2 database)
        {
            // The column is added only when it is missing, so an existing sourceUri column does
            // not make the ALTER step fail.
            if (!columnExists(database, "SgfDbFile", "sourceUri"))
            {
                database.p("ALTER TABLE 'SgfDbFile' ADD COLUMN 'sourceUri' TEXT");
            }
            // IF NOT EXISTS makes repeating this step harmless.
            String ix = "CREATE INDEX IF NOT EXISTS `index_SgfDbFile_sourceUri` ON `SgfDbFile`(`sourceUri`)";
            database.p(ix);
        }
    };

    private static boolean hasColumn(g_2 database,
                                     String table,
                                     String column)
    {
        // The cursor is closed by try-with-resources. A null cursor or an empty result counts as
        // the column being absent.
        try (Cursor metadata = database.p0(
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

    static boolean columnExists(g_2 db,
                                String table,
                                String column)
    {
        return hasColumn(db, table, column);
    }

    public abstract GameStore getDocumentStore();

    public void ensureRootDirectory()
    {
        GameStore store = getDocumentStore();
        int count = store.countGames();
        // A root record is inserted only into an empty store, so repeated calls add it once. Its
        // description marks it as a directory.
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
