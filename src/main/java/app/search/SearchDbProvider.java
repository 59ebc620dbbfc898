/*
 * Holds one Room database named search-db, built on the first call from the application context.
 * When a schema change has no migration, the database is rebuilt empty.
 */
package app.search;

import net.alromex.android.AlroMex;
import net.alromex.android.search.scoped.SearchDbStore;

import androidx.room.Room;

/**
 * Lazily opened database holding the scoped search index.
 */
public class SearchDbProvider {

    private static SearchDbStore db;

    public static SearchDbStore getDatabase() {
        if (db == null)
            db = Room.databaseBuilder(AlroMex.getContext().getApplicationContext(),
                    SearchDbStore.class, "search-db").fallbackToDestructiveMigration().build();
        return db;
    }

}
