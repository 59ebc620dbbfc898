package net.alromex.android.datastore;

import net.alromex.android.AlroMex;

import v1.j0_2;

public class SgfDbStoreProvider {
    private static SgfDbStore store;
    public static SgfDbStore getStore() {
        // Built on first call and reused; the root directory is ensured once, at creation.
        if (null == store) {
            store = j0_2.a(AlroMex.getContext().getApplicationContext(),
                    SgfDbStore.class, "sgf-db").b(SgfDbStore.MIGRATION_1_2).d();
            store.ensureRootDirectory();
        }
        return store;
    }
}
