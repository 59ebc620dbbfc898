/*
 * Drives the storage-locations dialog opened from the search screen. Picker requests are answered
 * with tree URIs of a documents provider registered under AUTHORITY. Rows are added, made the
 * default, dragged and deleted. The view model singleton is then dropped and rebuilt to check what
 * it saved. Singletons are cleared by reflection around each test, and WorkManager and the
 * provider are prepared beforehand. Model updates land asynchronously, so each step waits through
 * waitFor, which idles the main looper between polls.
 */
package net.alromex.android.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dialogs.StorageLocationsDialog;
import app.search.SearchDbProvider;
import app.search.SearchIndexTest;
import app.search.SearchManager;
import net.alromex.android.datastore.AvailableLocations;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.search.SearchStartAct;
import net.alromex.android.search.service.SearchService;
import net.alromex.hactarLite.R;

/**
 * Storage locations, from the search screen's "local sources": folders picked in the system's
 * tree picker (answered here with trees of the app's documents provider) are added and reordered.
 */
@RunWith(RobolectricTestRunner.class)
public class PathTreeFragmentTest {

    /**
     * The SearchIndexTest.Documents provider is registered under this authority in setUp, and the
     * picker answers build their tree URIs with it, so the two always agree.
     */
    static final String AUTHORITY = "net.alromex.hactarLite.documents";

    static void dropStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on the type itself and throws
        // NoSuchFieldException for an unknown name; setAccessible allows writing a private static,
        // and null as the target means a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The view model, and the search index that the search screen opens, are process-wide
     * singletons: they must not keep another test's application.
     */
    @Before
    @After
    public void dropSingletons() throws Exception {
        // Runs after as well as before, so even a failing test leaves no singleton behind; the
        // search database is dropped along with its manager.
        dropStatic(StorageLocationsViewModel.class, "instance");
        dropStatic(SearchManager.class, "instance");
        dropStatic(SearchDbProvider.class, "db");
    }

    @Before
    public void setUp() throws Exception {
        // on a device the manifest's startup provider sets up WorkManager; Robolectric creates no providers
        try {
            // getInstance throws IllegalStateException while WorkManager is not initialized, and
            // only then is it initialized, because initializing it a second time in the same
            // process also throws.
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException e) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        // Exported and granting URI permissions, guarded by MANAGE_DOCUMENTS; the read, write and
        // persistable grants in the picker answers rely on grantUriPermissions.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(SearchIndexTest.Documents.class).create(info);
        // The folders that the picker answers name as "root:kifu" and "root:problems".
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "kifu").mkdirs();
        new File(files, "problems").mkdirs();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Checks first, then sleeps 20 ms and idles, for up to 250 rounds (about five seconds);
        // the final assert checks once more.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static List<String> names(StorageLocationsViewModel model) {
        List<String> names = new ArrayList<>();
        // The list value must already be loaded; a null value ends in a NullPointerException here.
        for (AvailableLocations l : model.getLocationList().getValue())
            names.add(l.getName());
        return names;
    }

    /** The dialog's list, measured and laid out so that its rows have views. */
    static RecyclerView layOut(RecyclerView rows) {
        // Exactly 480 wide and at most 800 high; layout uses the measured height, so rows past 800
        // pixels get no views.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        return rows;
    }

    /**
     * Presses "add", the picker answers with a tree of the given folder; waits until the model
     * has stored and reloaded its list (its reloads run on a pool, so picks seconds apart, as by hand).
     */
    static void addFolder(SearchStartAct act, PathTreeFragment paths, String folder) throws InterruptedException {
        StorageLocationsViewModel model = paths.viewModel;
        // The wait below needs a different list object and the new folder's name, so an earlier
        // reload alone does not end it.
        Object before = model.getLocationList().getValue();
        paths.getView().findViewById(R.id.pathtree_grant_perm).performClick();
        // Pressing add must have started the tree picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The document id is "root:" plus the folder name; the persistable grant is what later
        // lets the model keep the permission.
        Intent answer = new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root:" + folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        waitFor(() -> model.getLocationList().getValue() != before && names(model).contains(folder));
    }

    @Test
    public void addsAndReordersLocations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder registered, so a bind from the search
        // screen gets this instance.
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
        SearchStartAct act = Robolectric.buildActivity(SearchStartAct.class).setup().get();
        shadowOf(act).clickMenuItem(R.id.menu_search_local_sources);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its tag once the menu click and the looper have run, and the path
        // list is its child fragment.
        StorageLocationsDialog dialog = (StorageLocationsDialog) act.getSupportFragmentManager()
                .findFragmentByTag("edit shared paths");
        PathTreeFragment paths = (PathTreeFragment) dialog.getChildFragmentManager().findFragmentById(R.id.pathtree_fragment);
        StorageLocationsViewModel model = paths.viewModel;
        // Adding waits until the model reports that it is ready.
        waitFor(() -> Boolean.TRUE.equals(model.getReadyState().getValue()));

        // the list shows each folder once it is added
        RecyclerView rows = paths.getView().findViewById(R.id.pathtree_values);
        addFolder(act, paths, "kifu");
        addFolder(act, paths, "problems");
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("kifu", "problems"), names(model));
        // the first one added is the default
        assertEquals("kifu", model.getSelectedLocation().getValue().getName());
        // The second location added is marked for search.
        assertTrue(model.getLocationList().getValue().get(1).isSearch());

        // "Default" on the second row makes it the default, also for a model loaded anew
        waitFor(() -> layOut(rows).findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.treepath_item_actions).performClick();
        PopupMenu rowMenu = ShadowPopupMenu.getLatestPopupMenu();
        // The row menu's listener is called with the "default" item directly, with no shown menu
        // clicked.
        shadowOf(rowMenu).getOnMenuItemClickListener().onMenuItemClick(rowMenu.getMenu().findItem(R.id.pathtree_row_default));
        assertEquals("problems", model.getSelectedLocation().getValue().getName());
        // With the singleton dropped, getInstance builds a new model, which must read "problems"
        // back as the default.
        dropStatic(StorageLocationsViewModel.class, "instance");
        StorageLocationsViewModel loaded = StorageLocationsViewModel.getInstance();
        waitFor(() -> Boolean.TRUE.equals(loaded.getReadyState().getValue()));
        assertEquals("problems", loaded.getSelectedLocation().getValue().getName());

        // the first row is dragged down onto the second
        layOut(rows);
        // ItemTouchHelper keeps its callback in the private field mCallback; the helper is the
        // list's first item decoration, and calling onMove with positions 0 and 1 does what a drag
        // would.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(0));
        drag.onMove(rows, rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        waitFor(() -> names(model).equals(Arrays.asList("problems", "kifu")));

        // releasing the default (now the first row) through its row menu makes the other one the default
        waitFor(() -> layOut(rows).findViewHolderForAdapterPosition(0) != null);
        // Row 0 is now "problems", the current default.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.treepath_item_actions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.pathtree_row_delete));
        waitFor(() -> names(model).equals(Arrays.asList("kifu")));
        assertEquals("kifu", model.getSelectedLocation().getValue().getName());
        // Deleting "problems" releases its persisted grant, leaving only the one for "kifu".
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // what is left is kept in the preferences: a new model reads it back
        dropStatic(StorageLocationsViewModel.class, "instance");
        StorageLocationsViewModel reloaded = StorageLocationsViewModel.getInstance();
        waitFor(() -> Boolean.TRUE.equals(reloaded.getReadyState().getValue()));
        assertEquals(Arrays.asList("kifu"), names(reloaded));
    }
}
