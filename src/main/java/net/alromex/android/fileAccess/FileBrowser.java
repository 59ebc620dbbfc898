/*
 * An activity that lets the user pick a storage location from a spinner and browse it in a
 * swappable list fragment. It then acts on the chosen file according to a mode taken from the
 * launching intent: open it in the editor, return its URI or its parent directory to the caller,
 * save under a typed name, or create a new game. The spinner is refilled whenever the observed
 * location list changes. Selecting an entry calls showScope, which replaces the list fragment and
 * registers this activity as its listener. In create mode, onCreate returns early and waits for
 * the storage ready state; the game info editor launched through fileLauncher returns data that is
 * saved in the background and then opened.
 */
package net.alromex.android.fileAccess;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.filebrowser.FileBrowserCallbacks;
import app.filebrowser.FileBrowserFragment;
import app.ui.binding.FileBrowserLocationBinding;
import app.ui.binding.FileBrowserRootBinding;
import app.dialogs.StorageLocationsDialog;
import app.sgf.SgfFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alromex.android.board.BoardActivity;
import net.alromex.android.board.EditorAct;
import net.alromex.android.content.SgfContract;
import net.alromex.android.datastore.AvailableLocations;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.fileAccess.lists.RecentGamesFrag;
import net.alromex.android.gameinfo.GameinfoEditAct;
import net.alromex.android.net.EventManagement;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.DocumentUriChecker;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.SGFUtil;

public class FileBrowser extends BoardActivity implements FileActionListener {
    /**
     * Intent actions that select the mode in onCreate; OPEN is also used when the action is null
     * or matches no case.
     */
    private final static String OPEN = "net.alromex.android.fileAccess.FileBrowser.OPEN";
    private final static String OPENDIR = "net.alromex.android.fileAccess.FileBrowser.OPENDIR";
    private final static String CREATE = "net.alromex.android.fileAccess.FileBrowser.CREATE";

    /**
     * Save-as mode keeps the file name field visible, and picking an existing writable file asks
     * for confirmation before overwriting.
     */
    protected final static String SAVEAS = "net.alromex.android.fileAccess.FileBrowser.SAVEAS";

    /**
     * One of the action constants or Intent.ACTION_GET_CONTENT. Later callbacks call mode.equals
     * or switch on it, so it must be set in onCreate before they run.
     */
    private String mode;

    /**
     * URI of the location currently shown, or null when none is selected; onItemSelected compares
     * against it to keep the current directory when the same location is picked again.
     */
    private Uri scope;

    /**
     * Supplies the permitted operations that drive which menu items are enabled.
     */
    private FileBrowserViewModel permissionsViewModel;
    /**
     * Holds a refresh flag; when it turns true, onRefreshResult resets it and re-runs create-mode
     * handling.
     */
    private FlagViewModel browserViewModel;

    private StorageLocationsViewModel storageViewModel;
    private ArrayAdapter<AvailableLocations> scopeAdapter;
    private AdapterView<ArrayAdapter> scopeSpinner;

    /**
     * Consumed by the first location list delivery, which preselects the location whose provider
     * id matches and then clears this field.
     */
    private Uri incomingUri; // from intent
    private FileBrowserRootBinding binding;

    /**
     * Parent of the incoming file; showScope uses it as the starting directory and then clears it,
     * so it applies only once.
     */
    private AndroidFile pendingFile; // initial file for the matching scope

    /**
     * Starts the game info editor for a new game; the callback registered in onCreate saves the
     * returned game and opens it.
     */
    ActivityResultLauncher<Intent> fileLauncher;

    /**
     * Returns null when the container holds no fragment or one that does not implement the
     * callbacks, for example before the first showScope.
     */
    private FileBrowserCallbacks getBrowserListFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.browser_list_fragment);
        return f instanceof FileBrowserCallbacks ? (FileBrowserCallbacks) f : null;
    }

    /**
     * Called on storage ready-state changes in create mode. A false value does nothing; with
     * access granted but no valid default location, the user is asked to add one instead of
     * starting creation.
     */
    private void onStorageAccessResult(Boolean accessGranted) {
        if (accessGranted) {
            if (!storageViewModel.hasValidDefault()) {
                showAddScopeDialog();
            } else {
                createGame();
            }
        }
    }

    /**
     * The flag is reset before handleCreateMode runs, so a single true value triggers one pass;
     * outside create mode only the reset happens.
     */
    private void onRefreshResult(Boolean aBoolean) {
        if (aBoolean) {
            browserViewModel.reset();
            handleCreateMode();
        }
    }

    /**
     * The positive button refers to dialogOverwriteOk by name, and the file is attached as dialog
     * data so that method can read it back.
     */
    protected void showOverwriteDialog(AndroidFile af) {
        ConfirmDialog.DialogBuilder dialogBuilder = new ConfirmDialog.DialogBuilder();
        dialogBuilder.setIcon(R.drawable.ic_launcher).setTitle(R.string.filebrowser_overwrite_title);
        dialogBuilder.setPositiveButton(null, R.string.dialog_ok, "dialogOverwriteOk");
        dialogBuilder.setNegativeButton(null, R.string.dialog_cancel, null);
        dialogBuilder.setMessage(R.string.filebrowser_overwrite_message, af.getName());
        dialogBuilder.setData(af);
        dialogBuilder.build().show(getSupportFragmentManager(), "dialog");
    }

    void showAddScopeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        StorageLocationsDialog locs = new StorageLocationsDialog();
        locs.show(fm, "edit shared paths");
    }

    /**
     * In create mode with no valid default location, there is nowhere to save, so the activity
     * closes instead of creating a game.
     */
    void handleCreateMode() {
        if (CREATE.equals(mode)) {
            if (!storageViewModel.hasValidDefault()) {
                finish();
            } else {
                createGame();
            }
        }
    }

    public AndroidFile getSelectedFile() {
        FileBrowserCallbacks frag = getBrowserListFragment();
        return frag != null ? frag.getCurrentPath() : null;
    }

    /**
     * Does nothing for a missing file. The type comes from the extension and stays 0 when the name
     * is null. ACTION_EDIT is used only when both the file and its type are writable and read-only
     * was not requested; otherwise ACTION_VIEW is used.
     */
    protected void openEditor(AndroidFile file, boolean openReadOnly) {
        if (!file.exists(this)) {
            return;
        }
        file = toEditableFile(file);
        int type = 0;
        if (file.getName() != null) {
            type = SGFFile.getExtensionType(SGFUtil.getExtension(file.getName()));
        }
        boolean allowEdit = file.canWrite(this) && SGFFile.canWrite(type);
        Intent intent = new Intent(this, EditorAct.class);
        intent.setAction(allowEdit && !openReadOnly ? Intent.ACTION_EDIT : Intent.ACTION_VIEW);
        intent.setDataAndType(file.getUri(), SGFFile.getMimetypeFromType(type));

        startActivity(intent);
    }

    /**
     * In save-as mode, the picked URI is resolved to an editable file off the UI thread, returned
     * as the result, and the activity finishes. In create mode, the game info editor receives the
     * URI. In any other mode nothing happens.
     */
    protected void handlePickedUri(Uri uri) {
        if (mode.equals(SAVEAS)) {
            TaskRunner.execute(uri, new BackgroundTask<Uri, Uri>() {
                @Override
                protected void onPostExecute(Uri result) {
                    Intent intent = new Intent();
                    intent.setData(result);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                protected Uri doInBackground(Uri arg) {
                    return toEditableFile(AndroidFile.fromUri(FileBrowser.this, arg)).getUri();
                }
            });
        } else if (mode.equals(CREATE)) {
            Intent intent = new Intent(FileBrowser.this, GameinfoEditAct.class);
            intent.setAction("net.alromex.android.gameinfo.edit.CREATE");
            intent.setDataAndType(uri, "application/x-go-sgf");
            fileLauncher.launch(intent);
        }
    }

    void saveWithName(String filename) {
        // The extension is appended only to a non-empty filtered name, so an empty name stays
        // empty in the result.
        filename = AndroidFile.filterName(filename);
        if (!filename.isEmpty()) {
            filename = SgfFiles.appendSgfExtension(filename);
        }

        // The target is derived from the currently shown path; when no writable file results (for
        // example with the empty placeholder fragment), the activity stays open.
        AndroidFile af = SgfFiles.getWritableFile(this, getSelectedFile());
        if (af != null) {
            Intent result = new Intent();
            result.setData(af.getUri());
            result.putExtra("name", filename);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * Replaces the list fragment for a location. The recent-games content URI gets
     * RecentGamesFrag. Any other location gets a FileBrowserFragment that starts at af, else
     * pendingFile, else the location root. A null location gets the empty placeholder.
     */
    void showScope(AvailableLocations tmp, AndroidFile af) {
        FileBrowserCallbacks currentBrowserFragment = getBrowserListFragment();
        if (currentBrowserFragment != null) {
            // The outgoing fragment is detached from this listener first so it no longer calls
            // back while being replaced.
            currentBrowserFragment.setListener(null);
        }

        scope = tmp != null ? tmp.getUri() : null;
        Fragment listFragment = null;
        FileBrowserCallbacks callbacks = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (scope != null) {
            if (SgfContract.GamesContract.CONTENT_URI.equals(scope)) {
                RecentGamesFrag frag = new RecentGamesFrag();
                listFragment = frag;
                callbacks = frag;
            } else {
                if (af == null) {
                    af = pendingFile; // content launch
                }
                if (af == null) {
                    af = AndroidFile.fromUri(this, scope);
                }
                // tmp is non-null here because scope was taken from it.
                FileBrowserFragment frag = new FileBrowserFragment(af, tmp.getPermit(), tmp.getDefaultViewOpt());
                listFragment = frag;
                callbacks = frag;
            }
        }
        if (listFragment == null) {
            EmptyBrowserFragment frag = new EmptyBrowserFragment();
            listFragment = frag;
            callbacks = frag;
        }
        // callbacks is non-null at this point because every branch, including the placeholder
        // fallback, assigns it.
        callbacks.setListener(this);
        transaction.replace(R.id.browser_list_fragment, listFragment);
        transaction.commit();
        // Cleared after every call, so the incoming file's directory is used only for the first
        // location shown.
        pendingFile = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = FileBrowserRootBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A cancelled result, or one missing extras, the directory or the basename, just closes
        // the activity. Otherwise the game is built from the returned intent, saved under basename
        // in dir, and opened in the editor on a background thread; the activity finishes when that
        // completes.
        fileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent intent = result.getData();
                if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getExtras() == null) {
                    finish();
                } else {
                    String dir = intent.getStringExtra("net.alromex.android.Gameinfo.dir");
                    AndroidFile basename = BundleUtil.getParcelable(intent.getExtras(), "net.alromex.android.Gameinfo.basename", AndroidFile.class);
                    if (dir == null || basename == null) {
                        finish();
                    } else {
                        TaskRunner.execute(new BackgroundTask<Void, Void>() {

                            @Override
                            protected Void doInBackground(Void arg) throws IOException {
                                SGFFile game = GameinfoEditAct.buildFileFromIntent(intent);
                                AndroidFile af = SgfFiles.saveSgfFile(FileBrowser.this, basename, dir, game);
                                openEditor(af, false);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                finish();
                            }
                        });

                    }

                }
            }
        });
        scopeSpinner = findViewById(R.id.scope_spinner);
        // Resource id 0 is never inflated because both view methods are overridden; the closed
        // spinner shows the same two-row layout as the drop-down.
        scopeAdapter = new ArrayAdapter<AvailableLocations>(this, 0) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                FileBrowserLocationBinding binding = null;
                // Reuses a recycled row by rebinding it instead of inflating a new one.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    binding = FileBrowserLocationBinding.inflate(inflater, parent, false);
                } else {
                    binding = FileBrowserLocationBinding.bind(convertView);
                }
                AvailableLocations locs = getItem(position);
                String s = locs.getName();
                binding.row1.setText(s);
                // The summary is shown in parentheses, e.g. "Downloads" becomes "(Downloads)"; a
                // null or empty summary gives an empty second row.
                String s2 = locs.getSummary() != null && locs.getSummary().length() > 0 ? "(" + locs.getSummary() + ")" : "";
                binding.row2.setText(s2);
                // The error marker is shown only for invalid locations.
                binding.error.setVisibility(locs.isValid() ? View.GONE : View.VISIBLE);
                return binding.getRoot();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getDropDownView(position, convertView, parent);
            }
        };
        scopeSpinner.setAdapter(scopeAdapter);
        // Rebuilds the spinner on each list change. OPEN gives [recent files, recent games, stored
        // locations]; GET_CONTENT and CREATE give [recent files, stored locations]; OPENDIR and
        // SAVEAS show only the stored locations.
        Observer<List<AvailableLocations>> availableLocationsListener = new Observer<List<AvailableLocations>>() {
            @Override
            public void onChanged(List<AvailableLocations> availableLocations) {
                scopeAdapter.clear();
                List<AvailableLocations> tmp = new ArrayList<>();
                if (!OPENDIR.equals(mode) && !SAVEAS.equals(mode)) {
                    tmp.add(StorageLocationsViewModel.recentFilesLocation);
                }
                if (OPEN.equals(mode)) {
                    tmp.add(StorageLocationsViewModel.recentGamesLocation);
                }
                tmp.addAll(availableLocations);
                scopeAdapter.addAll(tmp);

                // Selects the first entry whose provider id matches the incoming document and
                // remembers its parent for showScope. The URI is cleared whether or not a match
                // was found, so later list updates do not move the selection.
                if (incomingUri != null) {
                    String provider = DocumentUriChecker.getProviderId(incomingUri);
                    AndroidFile incomingFile = AndroidFile.fromUri(FileBrowser.this, incomingUri);
                    AndroidFile parent = incomingFile != null ? incomingFile.getParent(FileBrowser.this) : null;
                    for (int i = 0; i < scopeAdapter.getCount(); i++) {
                        if (provider.equals(DocumentUriChecker.getProviderId(scopeAdapter.getItem(i).getUri()))) {
                            scopeSpinner.setSelection(i);
                            pendingFile = parent;
                            break;
                        }
                    }
                    incomingUri = null;
                }
            }
        };
        // A shared instance rather than an activity-scoped one, so location changes made elsewhere
        // reach this observer.
        storageViewModel = StorageLocationsViewModel.getInstance();
        storageViewModel.getLocationList().observe(this, availableLocationsListener);

        // Activity-scoped view models that are kept across configuration changes.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        permissionsViewModel = viewModelProvider.get(FileBrowserViewModel.class);
        browserViewModel = viewModelProvider.get(FlagViewModel.class);
        browserViewModel.getFlag().observe(this, aBoolean -> FileBrowser.this.onRefreshResult(aBoolean));
        permissionsViewModel.getPermittedOps().observe(this, ops -> FileBrowser.this.onPermissionsChanged(ops));

        findViewById(R.id.scope_add_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddScopeDialog();
            }
        });
        // Choosing an invalid location opens the add dialog instead of showing it; choosing the
        // location already shown keeps the current directory by passing the selected path.
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AvailableLocations tmp = (AvailableLocations) parent.getItemAtPosition(position);
                if (!tmp.isValid()) {
                    showAddScopeDialog();
                } else {
                    Uri loc = tmp.getUri();
                    AndroidFile af = loc != null && loc.equals(scope) ? getSelectedFile() : null;
                    showScope(tmp, af);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showScope(null, null);
            }
        });

        // Only mode and scope are restored here; intent parsing is skipped on recreation.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getString("mode");
            scope = savedInstanceState.getParcelable("scope");
        } else {
            mode = OPEN;

            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case CREATE:
                            EventManagement.logNamedEvent("filebrowser", "open", "create");
                            mode = CREATE;
                            // Returns from onCreate, so create mode skips the incoming URI, the
                            // default name, the save button listener and the name field hiding.
                            observeStorage();
                            return;
                        case SAVEAS:
                            EventManagement.logNamedEvent("filebrowser", "open", "save_as");
                            mode = SAVEAS;
                            break;
                        case Intent.ACTION_GET_CONTENT:
                            EventManagement.logNamedEvent("filebrowser", "open", "get_content");
                            mode = Intent.ACTION_GET_CONTENT;
                            break;
                        case OPENDIR:
                            EventManagement.logNamedEvent("filebrowser", "open", "open_dir");
                            mode = OPENDIR;
                            break;
                        default:
                            EventManagement.logNamedEvent("filebrowser", "open", "open");
                    }
                }

                Uri uri = intent.getData();
                // Only content-scheme document URIs are kept for preselecting a location.
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        if (DocumentUriChecker.isDocumentUri(uri)) {
                            incomingUri = uri;
                        }
                    }
                }

                Bundle extra = intent.getExtras();
                if (extra != null) {
                    // Prefills the name field with a caller-supplied default name.
                    String title = extra.getString("net.alromex.android.fileAccess.FileBrowser.EXTRA_DEFAULT_NAME");
                    if (title != null) {
                        binding.scopeBrowserFilename.setText(title);
                    }
                }
            }
        }
        binding.scopeBrowserSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWithName(binding.scopeBrowserFilename.getText().toString());
            }
        });

        // The name field stays visible only in modes that take a name, namely save-as and create.
        if (mode.equals(FileBrowser.OPENDIR) || mode.equals(FileBrowser.OPEN) || mode.equals(Intent.ACTION_GET_CONTENT)) {
            binding.scopeBrowserNameLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scope_browser_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the view model has a value, the no-access set is used, so both items start
        // disabled.
        PermittedFileOps ops = permissionsViewModel.getPermittedOps().getValue();
        if (ops == null) {
            ops = StorageLocationsViewModel.noAccessOps;
        }

        MenuItem createDirItem = menu.findItem(R.id.filebrowser_menu_create_dir);
        createDirItem.setEnabled(ops.isAllowTraversal());

        menu.findItem(R.id.filebrowser_menu_tsumego_mark).setEnabled(ops.isAllowMarkTsumego());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mode", mode);
        outState.putParcelable("scope", scope);
        // The selected path is stored as a bundle next to mode and scope.
        outState.putParcelable("path", BundleUtil.toBundle(getSelectedFile()));
    }

    /**
     * Tapping an entry asks the current list fragment to open it as a directory; the cast assumes
     * that fragment implements the callbacks.
     */
    @Override
    public void onFileSelected(AndroidFile file) {
        FileBrowserCallbacks list = (FileBrowserCallbacks) getSupportFragmentManager().findFragmentById(R.id.browser_list_fragment);
        list.openDirectory(file);
    }

    @Override
    public void onFileLongClick(AndroidFile file) {
        FileBrowserCallbacks list = (FileBrowserCallbacks) getSupportFragmentManager().findFragmentById(R.id.browser_list_fragment);
        list.openDirectory(file);
    }

    /**
     * Permission changes only refresh the menu, which calls onPrepareOptionsMenu with the new
     * operations.
     */
    private void onPermissionsChanged(PermittedFileOps ops) {
        invalidateOptionsMenu();
    }

    protected AndroidFile toEditableFile(AndroidFile file) {
        // Resolves the file using the MIME type derived from its name.
        return SgfFiles.resolveFile(this, file, SGFFile.getMimetype(file.getName()));
    }

    protected void observeStorage() {
        storageViewModel.getReadyState().observe(this, accessGranted -> FileBrowser.this.onStorageAccessResult(accessGranted));
    }

    void createGame() {
        // The background step only builds the intent; the launch happens in onPostExecute. Unlike
        // handlePickedUri, no data URI is set.
        TaskRunner.execute(new BackgroundTask<Void, Intent>() {
            @Override
            protected void onPostExecute(Intent result) {
                fileLauncher.launch(result);
            }

            @Override
            protected Intent doInBackground(Void arg) {
                Intent editorIntent = new Intent(FileBrowser.this, GameinfoEditAct.class);
                editorIntent.setAction("net.alromex.android.gameinfo.edit.CREATE");
                return editorIntent;
            }
        });
    }

    /**
     * The mode decides the action in the background, and a true result finishes the activity. OPEN
     * opens the editor. SAVEAS shows the overwrite dialog on the UI thread for non-read-only files
     * and stays open. OPENDIR returns the parent directory. GET_CONTENT returns the file URI.
     * CREATE and other modes do nothing.
     */
    @Override
    public void onFileOpen(AndroidFile file, boolean openReadOnly) {
        TaskRunner.execute(new BackgroundTask<Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    finish();
                }
            }

            @Override
            protected Boolean doInBackground(Void arg) {
                switch (mode) {
                    case OPEN: {
                        openEditor(file, openReadOnly);
                        return true;
                    }

                    case SAVEAS:
                        if (!file.isReadOnly(FileBrowser.this)) {
                            runOnUiThread(() -> showOverwriteDialog(file));
                        }
                        return false;

                    case OPENDIR: {
                        Intent result = new Intent();
                        result.setData(file.getParent(getApplicationContext()).getUri());

                        setResult(Activity.RESULT_OK, result);
                        return true;
                    }

                    case Intent.ACTION_GET_CONTENT: {
                        Intent result = new Intent();
                        result.setData(file.getUri());

                        setResult(Activity.RESULT_OK, result);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called by name from the overwrite dialog's positive button; it hands the attached file's URI
     * to handlePickedUri, which returns it in save-as mode.
     */
    public void dialogOverwriteOk(ConfirmDialog dialog) {
        handlePickedUri(((AndroidFile) dialog.getData()).getUri());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Placeholder used when no location is selected; it reports no current path and ignores
     * listener and directory requests.
     */
    public static class EmptyBrowserFragment extends Fragment implements FileBrowserCallbacks {

        @Override
        public AndroidFile getCurrentPath() {
            return null;
        }

        @Override
        public void setListener(FileActionListener listener) {

        }

        @Override
        public void openDirectory(AndroidFile file) {

        }
    }
}
