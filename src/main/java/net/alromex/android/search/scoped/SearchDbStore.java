package net.alromex.android.search.scoped;

import app.search.SearchDao;

import androidx.room.RoomDatabase;

/**
 * Room database that holds the scoped search index.
 */
public abstract class SearchDbStore extends RoomDatabase {
    /**
     * Returns the one DAO used for every scoped search table.
     */
    public abstract SearchDao getSearchDao();
}
