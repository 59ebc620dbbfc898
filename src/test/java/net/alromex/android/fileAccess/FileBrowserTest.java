/*
 * Drives the FileBrowser activity through Robolectric as the app launches it, with the action
 * string choosing open, create or save-as mode. The files come from a documents tree that the
 * nested Storage provider serves over a temporary folder. setUp swaps the process-wide
 * StorageLocationsViewModel instance, registers Storage, takes a persistable grant on its tree and
 * adds the tree as a location; restoreLocations puts the shared instance back. Tests wait with
 * settle, which idles the main looper until a condition holds. They act through the list's
 * adapter, context menu and confirm dialogs, then check the files under Storage.base and the
 * intents or results the browser produces.
 */
package net.alromex.android.fileAccess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.filebrowser.FileBrowserFragment;
import net.alromex.android.board.EditorAct;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.gameinfo.GameinfoEditAct;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.hactarLite.R;

/**
 * The file browser started as the app starts it (its intent action selects the mode), on a
 * folder the test makes and adds as a storage location.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * The authority Storage is registered under; it only has to match the tree URI built in setUp.
     */
    static final String AUTHORITY = "test.storage.documents";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Tree URI over the home document; the browser's current path must equal the document URI of
     * home in this tree.
     */
    private Uri tree;

    /**
     * The device's storage as the system picker hands it out: a documents tree over a folder,
     * with file names kept and create, rename and delete supported. Spoken to as a plain
     * provider, since Robolectric queries in the form DocumentsProvider refuses.
     */
    public static class Storage extends ContentProvider {
        /**
         * Root folder of the tree. It is static because Robolectric creates the provider instance,
         * so setUp assigns it before create.
         */
        static File base;

        /**
         * The id home maps to base. Any other id is home/ followed by a relative path, and
         * substring(5) drops that prefix, so home/x.sgf maps to base/x.sgf.
         */
        static File fileOf(String id) {
            return id.equals("home") ? base : new File(base, id.substring(5));
        }

        /**
         * Inverse of fileOf: base gives home, and a file inside gives home/ plus its path relative
         * to base.
         */
        static String idOf(File f) {
            return f.equals(base) ? "home" : "home/" + base.toPath().relativize(f.toPath());
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Both document and children URIs carry the document id, so f is either the document
            // itself or the folder whose children are listed.
            File f = fileOf(DocumentsContract.getDocumentId(uri));
            // A null projection falls back to the five columns handled below.
            String[] cols = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};
            MatrixCursor c = new MatrixCursor(cols);
            // URIs ending in /children list f's entries. A document URI yields f itself, or no row
            // when the file does not exist.
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : f.exists() ? new File[]{f} : new File[0];
            for (File r : rows) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    switch (cols[i]) {
                        case Document.COLUMN_DOCUMENT_ID: row[i] = idOf(r); break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = r.getName(); break;
                        case Document.COLUMN_MIME_TYPE: row[i] = getType(r); break;
                        case Document.COLUMN_LAST_MODIFIED: row[i] = r.lastModified(); break;
                        // Every entry may be deleted and renamed; folders also accept new
                        // children, and files accept writes.
                        case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                                | (r.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE); break;
                        // Columns this switch does not know are filled with null.
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        static String getType(File f) {
            // Folders get the directory MIME type and .sgf files the SGF type; everything else is
            // text/plain, including the .gib and .ngf files used below.
            return f.isDirectory() ? Document.MIME_TYPE_DIR : f.getName().endsWith(".sgf") ? "application/x-go-sgf" : "text/plain";
        }

        @Override public String getType(Uri uri) { return getType(fileOf(DocumentsContract.getDocumentId(uri))); }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed into ParcelFileDescriptor flags and the file is opened
            // directly.
            return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /** DocumentsContract's create, rename, delete and path calls. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract passes the target document URI in the uri extra: for create it is
            // the parent folder, for rename and delete it is the document itself.
            Uri uri = extras.getParcelable("uri");
            File f = fileOf(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            try {
                switch (method) {
                    case "android:createDocument": {
                        // No extension is added here, so a name such as my game.sgf arrives
                        // complete from the browser.
                        File child = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
                        if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
                            child.mkdir();
                        } else {
                            child.createNewFile();
                        }
                        // The new document's URI is built on the caller's tree URI, using the id
                        // that idOf gives for the child.
                        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, idOf(child)));
                        break;
                    }
                    case "android:renameDocument": {
                        // Rename keeps the file in its folder and changes only its name; idOf of
                        // the target becomes the new id.
                        File to = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                        f.renameTo(to);
                        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, idOf(to)));
                        break;
                    }
                    case "android:deleteDocument":
                        f.delete();
                        break;
                }
            } catch (java.io.IOException e) {
                // IOException from createNewFile is rethrown unchecked, because call cannot
                // declare it.
                throw new IllegalStateException(e);
            }
            // Delete and unknown methods return an empty bundle.
            return out;
        }

        /**
         * The plain insert, delete and update paths do nothing; every change goes through call.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The default is 500 steps, about five seconds.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        settle(done, 500);
    }

    /** Runs the main looper while background work finishes, until done or about steps * 10 ms. */
    static void settle(BooleanSupplier done, int steps) throws InterruptedException {
        // Stops early once done is true. A condition that is never met just ends after the steps
        // run out, so callers assert afterwards.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle runs whatever the final check left queued; it is also the only idle when
        // done is already true at the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list of locations is one per process. Each test here starts its own for its own
     * application; the one the other test classes share is put back afterwards.
     */
    private Object sharedLocations;

    /**
     * The singleton field of StorageLocationsViewModel, made accessible by reflection so a test
     * can swap its value.
     */
    private static Field locationsInstance() throws Exception {
        Field instance = StorageLocationsViewModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    @After
    public void restoreLocations() throws Exception {
        // Runs after every test, even a failing one, so other classes see the instance they had
        // before.
        locationsInstance().set(null, sharedLocations);
    }

    @Before
    public void setUp() throws Exception {
        // The shared instance is saved for restoreLocations, and the field is cleared before
        // getInstance runs below.
        sharedLocations = locationsInstance().get(null);
        locationsInstance().set(null, null);
        app = RuntimeEnvironment.getApplication();

        // The tree holds a single game, opening.sgf, at the start of each test.
        Storage.base = folder.newFolder("games");
        Files.write(new File(Storage.base, "opening.sgf").toPath(), "(;GM[1]SZ[9];B[ee])".getBytes(StandardCharsets.UTF_8));
        // A bare ProviderInfo with only the authority is enough to route resolver calls to
        // Storage.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(Storage.class).create(info);
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home");
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The location is added below with the same read and write flags as the grant taken here.
        app.getContentResolver().takePersistableUriPermission(tree, flags);
        StorageLocationsViewModel locations = StorageLocationsViewModel.getInstance();
        locations.addLocation(tree, flags);
        // Adding a location completes through the looper, so the browser is not started until
        // hasValidDefault reports true.
        settle(locations::hasValidDefault);
    }

    private ActivityController<FileBrowser> start(String action) {
        Intent intent = new Intent(action);
        intent.setClass(app, FileBrowser.class);
        // setup brings the activity to resumed; the action alone picks the browser's mode.
        return Robolectric.buildActivity(FileBrowser.class, intent).setup();
    }

    private static FileBrowserFragment listOf(FileBrowser browser) {
        Fragment list = browser.getSupportFragmentManager().findFragmentById(R.id.browser_list_fragment);
        // Null while the list fragment is not yet in place or is of another kind, which callers
        // treat as not ready.
        return list instanceof FileBrowserFragment ? (FileBrowserFragment) list : null;
    }

    /** The row of that name in the list on screen, or -1. */
    private static int position(FileBrowser browser, String name) {
        // Also returns -1 while there is no list or adapter, so it can be polled inside settle.
        ListAdapter adapter = listOf(browser) != null ? listOf(browser).getListAdapter() : null;
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the entry's full name, including its extension.
            if (name.equals(((FileEntry) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the list on screen is the folder's and holds opening.sgf (recent files may hold it too). */
    private boolean showsFolder(FileBrowser browser) {
        FileBrowserFragment list = listOf(browser);
        // The list must be on the home document, not merely contain opening.sgf, because a
        // recent-files list can hold it too.
        return list != null && list.getCurrentPath() != null
                && DocumentsContract.buildDocumentUriUsingTree(tree, "home").equals(list.getCurrentPath().getUri())
                && position(browser, "opening.sgf") >= 0;
    }

    /** The browser in OPEN mode showing the folder (after recent files and recent games). */
    private FileBrowser openFolder() throws Exception {
        FileBrowser browser = start("net.alromex.android.fileAccess.FileBrowser.OPEN").get();
        ((Spinner) browser.findViewById(R.id.scope_spinner)).setSelection(2);
        // Selecting index 2 reloads the list in the background, so the wait lasts until the
        // folder's contents are shown.
        settle(() -> showsFolder(browser));
        return browser;
    }

    @Test
    public void opensAnSgfFromTheFolderInTheEditor() throws Exception {
        FileBrowser browser = openFolder();
        AbsListView view = listOf(browser).getListView();
        int pos = position(browser, "opening.sgf");
        // A click on a freshly built row view acts as a tap on that row.
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
        // Opening the file finishes in the background, so the test waits for the started intent.
        settle(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(EditorAct.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        // The intent's data is resolved back to a file to check that it names the tapped document.
        assertEquals("opening.sgf", AndroidFile.fromUri(app, started.getData()).getName());
        // After handing the file to the editor, the browser finishes itself.
        settle(browser::isFinishing);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void opensGibAndNgfFilesInTheirFormatAndSavesThemAsSgf() throws Exception {
        // A .gib and an .ngf game in their own text formats, which Storage reports as text/plain.
        Files.write(new File(Storage.base, "lee.gib").toPath(), ("\\[GAMEBLACKNAME=Lee (9D)\\]\n\\[GAMEWHITENICK=kim\\]\n"
                + "\\HS\n\\HE\n\\GS\nINI 0 1 0 &4\nSTO 0 2 1 15 3\nSTO 0 3 2 3 15\n\\GE\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(Storage.base, "friendly.ngf").toPath(), ("Friendly\n9\nWhite Player 2d\nBlack Player 3k\nOnline\n0\n0\n"
                + "5.5\n20240102 [12:00]\n0\nWhite wins by 3.5 points\n2\nPMABBccCC\nPMACWggGG\n").getBytes(StandardCharsets.UTF_8));
        // Each entry holds the save name, the file to open, a player property and a first move;
        // both the editor and the saved file must contain the last two.
        for (String[] game : new String[][]{{"lee", "lee.gib", "PB[Lee]", ";B[pd]"}, {"friendly", "friendly.ngf", "PB[Black Player]", ";B[bh]"}}) {
            // Each format gets a fresh browser, since every pass goes through open, edit and save.
            FileBrowser browser = openFolder();
            // Waits until this file's row appears in the folder list.
            settle(() -> position(browser, game[1]) >= 0);
            AbsListView view = listOf(browser).getListView();
            int pos = position(browser, game[1]);
            view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
            settle(() -> shadowOf(browser).peekNextStartedActivity() != null);
            // The intent the browser started is launched as a real editor to see what it loaded.
            EditorAct editor = Robolectric.buildActivity(EditorAct.class, shadowOf(browser).getNextStartedActivity()).setup().get();
            // Loading is asynchronous: the board's game may be null, or not yet hold the converted
            // moves, when the editor is first set up.
            settle(() -> editor.getBoard().getGame() != null && editor.getBoard().getGame().getSGF().contains(game[3]));
            String shown = editor.getBoard().getGame().getSGF();
            assertTrue(shown, shown.contains(game[2]) && shown.contains(game[3]));

            // Save as starts another browser, and its intent is run here as an activity of its
            // own.
            shadowOf(editor).clickMenuItem(R.id.menu_save_as);
            Intent saveAs = shadowOf(editor).getNextStartedActivity();
            FileBrowser target = Robolectric.buildActivity(FileBrowser.class, saveAs).setup().get();
            settle(() -> showsFolder(target));
            ((EditText) target.findViewById(R.id.scope_browser_filename)).setText(game[0]);
            target.findViewById(R.id.scope_browser_save_button).performClick();
            // The save-as browser's result is passed back to the editor as its activity result,
            // after which the editor writes the file.
            shadowOf(editor).receiveResult(saveAs, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
            // Whatever the source format, the file is expected as the name plus .sgf in the tree's
            // root.
            File saved = new File(Storage.base, game[0] + ".sgf");
            settle(() -> saved.length() > 0);
            String sgf = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            // The saved text must be SGF and must keep the converted player and move.
            assertTrue(sgf, sgf.trim().startsWith("(;") && sgf.contains(game[2]) && sgf.contains(game[3]));
        }
    }

    @Test
    public void createsAGameAfterTheGameInfoAndOpensIt() throws Exception {
        FileBrowser browser = start("net.alromex.android.fileAccess.FileBrowser.CREATE").get();
        // In CREATE mode the browser first asks for the game info, before any file exists.
        settle(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
        Intent infoIntent = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The intent started for result is also the next started activity, so nothing else was
        // launched first.
        assertSame(infoIntent, shadowOf(browser).getNextStartedActivity());
        assertEquals(GameinfoEditAct.class.getName(), infoIntent.getComponent().getClassName());

        GameinfoEditAct info = Robolectric.buildActivity(GameinfoEditAct.class, infoIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) info.findViewById(R.id.infoedit_black_name)).setText("Shusaku");
        ((EditText) info.findViewById(R.id.infoedit_white_name)).setText("Gennan");
        // infoOk(null) runs the confirm handler without a view; the result it sets is handed back
        // to the browser on the next line.
        info.infoOk(null);
        shadowOf(browser).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());

        settle(() -> shadowOf(browser).peekNextStartedActivity() != null);
        // The expected name is today's date in yyyy-MM-dd form, a space, then the black and white
        // names entered above joined by " - ", plus .sgf.
        File made = new File(Storage.base, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " Shusaku - Gennan.sgf");
        assertTrue(made.exists());
        String sgf = new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8);
        assertTrue(sgf, sgf.contains("PB[Shusaku]") && sgf.contains("PW[Gennan]"));
        Intent editor = shadowOf(browser).getNextStartedActivity();
        assertEquals(EditorAct.class.getName(), editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        // The editor opens the file that was just made.
        assertEquals(made.getName(), AndroidFile.fromUri(app, editor.getData()).getName());
        settle(browser::isFinishing);
        assertTrue(browser.isFinishing());
    }

    /** As BoardFragment.launchSaveAs starts it; no recent files or games here, the folder comes first. */
    private FileBrowser saveAs() throws Exception {
        Intent intent = new Intent("net.alromex.android.fileAccess.FileBrowser.SAVEAS");
        intent.setClass(app, FileBrowser.class);
        // EXTRA_DEFAULT_NAME fills the name field, which the next test checks.
        intent.putExtra("net.alromex.android.fileAccess.FileBrowser.EXTRA_DEFAULT_NAME", "game.sgf");
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        settle(() -> showsFolder(browser));
        return browser;
    }

    @Test
    public void saveAsReturnsTheFolderAndName() throws Exception {
        FileBrowser browser = saveAs();
        assertEquals("game.sgf", ((EditText) browser.findViewById(R.id.scope_browser_filename)).getText().toString());
        ((EditText) browser.findViewById(R.id.scope_browser_filename)).setText("my game");
        browser.findViewById(R.id.scope_browser_save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        // The result data is the folder's document URI, and the file name travels separately in
        // the name extra.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "home"), result.getData());
        assertEquals("my game.sgf", result.getStringExtra("name"));
        // The browser finishes as soon as the save button is clicked, without the looper being
        // run.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void saveAsOnAnExistingFileAsksToOverwriteIt() throws Exception {
        FileBrowser browser = saveAs();
        AbsListView view = listOf(browser).getListView();
        int pos = position(browser, "opening.sgf");
        // In save-as mode, tapping an existing file picks it as the target, which brings up the
        // overwrite question.
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
        // The dialog tagged dialog is confirmed without text, and the result then points at the
        // existing file.
        confirm(browser, "dialog", null);
        settle(browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("opening.sgf", AndroidFile.fromUri(app, shadowOf(browser).getResultIntent().getData()).getName());
    }

    /** The context command on the row of that name, as the list's context menu hands it in. */
    private static void contextCommand(FileBrowser browser, String name, int command) {
        FileBrowserFragment list = listOf(browser);
        int pos = position(browser, name);
        AbsListView view = list.getListView();
        View row = view.getAdapter().getView(pos, null, view);
        // RoboMenuItem carries no menu info, so this subclass supplies the AdapterContextMenuInfo
        // the fragment reads to find the row.
        list.onContextItemSelected(new RoboMenuItem(command) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, pos, pos);
            }
        });
    }

    /** Types the text into the open dialog and confirms it. */
    private static void confirm(FileBrowser browser, String tag, String text) throws Exception {
        // Dialogs are shown as fragments, so the test waits until one with this tag has been
        // added.
        settle(() -> browser.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ConfirmDialog dialog = (ConfirmDialog) browser.getSupportFragmentManager().findFragmentByTag(tag);
        // Null text leaves the input field untouched, for dialogs that only ask for confirmation.
        if (text != null) {
            ((EditText) dialog.getDialogView().findViewById(R.id.filebrowser_input_field)).setText(text);
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renamesAFileKeepingItAGame() throws Exception {
        FileBrowser browser = openFolder();
        contextCommand(browser, "opening.sgf", R.id.filebrowser_menu_rename);
        // Entered without extension; the file must become joseki.sgf, so it stays a game.
        confirm(browser, "renameDialog", "joseki");
        settle(() -> position(browser, "joseki.sgf") >= 0);
        assertTrue(new File(Storage.base, "joseki.sgf").exists());
        assertFalse(new File(Storage.base, "opening.sgf").exists());
        // The old name must also be gone from the list on screen, not only from disk.
        assertEquals(-1, position(browser, "opening.sgf"));
    }

    @Test
    public void renamingToAnEmptyNameIsRefused() throws Exception {
        FileBrowser browser = openFolder();
        contextCommand(browser, "opening.sgf", R.id.filebrowser_menu_rename);
        confirm(browser, "renameDialog", "");
        // A condition that is never true waits the full 100 steps, about one second, giving any
        // rename time to happen before the checks.
        settle(() -> false, 100);
        // The folder still holds opening.sgf and nothing else.
        assertArrayEquals(new String[]{"opening.sgf"}, Storage.base.list());
        assertTrue(position(browser, "opening.sgf") >= 0);
    }

    @Test
    public void deletesAFileAfterConfirming() throws Exception {
        FileBrowser browser = openFolder();
        contextCommand(browser, "opening.sgf", R.id.filebrowser_menu_delete);
        confirm(browser, "deleteDialog", null);
        // Deletion runs in the background, so the list is polled until the row is gone.
        settle(() -> position(browser, "opening.sgf") < 0);
        assertFalse(new File(Storage.base, "opening.sgf").exists());
    }
}
