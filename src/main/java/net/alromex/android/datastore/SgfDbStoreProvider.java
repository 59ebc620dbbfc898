package net.alromex.android.datastore;

import net.alromex.android.AlroMex;

import androidx.room.Room;

public class SgfDbStoreProvider {
    private static SgfDbStore store;
    public static SgfDbStore getStore() {
        // Built on first call and reused; the root directory is ensured once, at creation.
        // The file screens ask the store from the UI thread (menus, open checks), so Room's
        // main-thread guard is lifted.
        if (null == store) {
            store = Room.databaseBuilder(AlroMex.getContext().getApplicationContext(),
                    SgfDbStore.class, "sgf-db").addMigrations(SgfDbStore.MIGRATION_1_2)
                    .allowMainThreadQueries().build();
            store.ensureRootDirectory();
        }
        return store;
    }
}
