/*
 * Shows one directory's entries and lets the user move through the tree and act on files.
 * Navigation goes through openDirectory, which hands the directory, permitted operations and view
 * options to the shared view model. onViewCreated observes the view model's current file, entries,
 * permissions and loading flag, and feeds them to showPath, showFiles, setPermittedOps and
 * showLoading. Item clicks go to the registered FileActionListener. The context and options menus
 * build ConfirmDialogs whose buttons name handler methods of this fragment and carry the file as
 * payload. File work runs in BackgroundTasks, and those that change files reload the listing when
 * they finish.
 */
package app.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.binding.FileBrowserListBinding;

import java.io.IOException;
import java.util.List;

import net.alromex.android.board.TsumegoAct;
import net.alromex.android.fileAccess.DirectoryViewOptions;
import net.alromex.android.fileAccess.FileActionListener;
import net.alromex.android.fileAccess.FileBrowserAdapter;
import net.alromex.android.fileAccess.FileBrowserHolder;
import net.alromex.android.fileAccess.FileEntry;
import net.alromex.android.fileAccess.PermittedFileOps;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.sgfflow.FlowAct;
import net.alromex.android.tsumego.TsumegoCollectionInfoAct;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.ConfirmDialog.DialogBuilder;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import app.sgf.SgfFiles;

/**
* Fragment listing the files of a directory and allowing one to navigate the
* directory tree.
*/
public class FileBrowserFragment extends BaseFileListFragment
        implements FileBrowserCallbacks {

    /** Permitted operations */
    private PermittedFileOps permittedOps;
    /** Directory content options */
    private DirectoryViewOptions viewOptions;
    /** Directory we currently show */
    private AndroidFile currentPath;

    /**
     * Receives the directory and open events from onListItemClick; while it is null, clicks do
     * nothing.
     */
    private FileActionListener listener;

    /**
     * Set in onCreateView; holds the list, the path label and the empty-state text.
     */
    FileBrowserListBinding binding;
    /**
     * Null until the first entries arrive in showFiles; a new adapter replaces it on each listing
     * or format change.
     */
    FileBrowserAdapter adapter;

    /**
     * Maps the long-pressed row to its entry. The list adapter's item id for that position, cast
     * to int, is used as the index into adapter. Returns null when the menu info does not come
     * from an adapter view or no listing has been shown yet.
     */
    private FileEntry getSelectedItem(ContextMenu.ContextMenuInfo menuInfo) {
        FileEntry entry = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo && adapter != null) {
            AdapterView.AdapterContextMenuInfo info__ = (AdapterView.AdapterContextMenuInfo) menuInfo;
            entry = adapter.getItem((int) getListAdapter().getItemId(info__.position));
        }
        return entry;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super and after onViewCreated, so an adapter already stored by showFiles is
        // attached by setListView.
        setListView(binding.list);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        final FileEntry entry = getSelectedItem(menuInfo);
        final AndroidFile
        file = getSelectedFile(menuInfo);

        if(file != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            // The menu is inflated at once; the items that need storage checks get their enabled
            // state later, from the task below.
            inflater.inflate(R.menu.filebrowser_context_file, menu);

            // Visibility depends on the permission alone and is set before the menu shows; the
            // enabled state is refined after the task.
            menu.findItem(R.id.filebrowser_menu_hide).setVisible(permittedOps.isAllowHide());

            // File checks may touch storage, so they run off the UI thread
            TaskRunner.execute(new BackgroundTask<Void, Object>(){
                boolean canDelete, canRename, isFileEntry;
                @Override
                protected Object doInBackground(Void param) {
                    // The parent entry can never be deleted or renamed, whatever the permissions
                    // and the file itself allow.
                    canDelete = !entry.isParent() && permittedOpsOf(FileBrowserFragment.this).isAllowDelete() &&
                            file.canDelete(getActivity());
                    canRename = !entry.isParent() && permittedOpsOf(FileBrowserFragment.this).isAllowRename() &&
                            file.canRename(getActivity());
                    isFileEntry = file.isFile();
                    return null;
                }
                @Override
                protected void onPostExecute(Object result) {
                    menu.findItem(R.id.filebrowser_menu_rename).setEnabled(canRename);
                    menu.findItem(R.id.filebrowser_menu_delete).setEnabled(canDelete);
                    // Opening as a problem or a book, sending by email and hiding apply only to
                    // files; marking applies only to directories that are not the parent entry.
                    menu.findItem(R.id.filebrowser_menu_problem_open).setEnabled(isFileEntry);
                    menu.findItem(R.id.filebrowser_menu_book_open).setEnabled(isFileEntry);
                    menu.findItem(R.id.filebrowser_menu_email).setEnabled(isFileEntry && permittedOpsOf(FileBrowserFragment.this).isAllowExport());
                    menu.findItem(R.id.filebrowser_menu_tsumego_mark).setEnabled
                        (!entry.isParent() && !isFileEntry && permittedOpsOf(FileBrowserFragment.this).isAllowMarkTsumego());
                    menu.findItem(R.id.filebrowser_menu_hide).setEnabled(isFileEntry && permittedOpsOf(FileBrowserFragment.this).isAllowHide());
                }});
        }
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.filebrowser_menu_delete: {
            final AndroidFile file = getSelectedFile(item
                    .getMenuInfo());
            // Deletability and display names are worked out off the UI thread; the result then
            // chooses between an error dialog and a confirmation.
            TaskRunner.execute(new BackgroundTask<Void, Boolean>(getActivity()) {
                String fileName = null;
                String parentName = null;
                @Override
                protected Boolean doInBackground(Void param) {
                    fileName = SgfFiles.getFileName(context, file);
                    parentName = SgfFiles.getParentName(context, file);
                    return file.canDelete(getActivity());
                }
                
                @Override
                protected void onPostExecute(Boolean variableFileName) {
                    // The file cannot be deleted, so an OK-only dialog naming it is shown and
                    // nothing else happens.
                    if (!variableFileName) {
                        DialogBuilder builder = new DialogBuilder();
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(R.string.filebrowser_delete_cannot_title);
                        builder.setPositiveButton(FileBrowserFragment.this, R.string.dialog_error_ok,
                                null);
                        builder.setMessage(R.string.filebrowser_delete_cannot_message, fileName);
                        ConfirmDialog dialog = builder.build();
                        dialog.show(getActivity().getSupportFragmentManager(),
                                "cannontDeleteDialog");
                        return;
                    }
                    DialogBuilder builder = new DialogBuilder();
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.filebrowser_delete_title);
                    // The OK button reaches dialogDeleteFile by name, and that method reads the
                    // file from the payload set below.
                    builder.setPositiveButton(FileBrowserFragment.this, R.string.dialog_ok,
                            "dialogDeleteFile");
                    builder.setNegativeButton(FileBrowserFragment.this, R.string.dialog_cancel,
                            null);
                    // When a parent name is known, the longer message names both the file and its
                    // folder.
                    if (parentName != null) {
                        builder.setMessage(R.string.filebrowser_delete_message2,
                                fileName, parentName);
                    } else {
                        builder.setMessage(R.string.filebrowser_delete_message,
                                fileName);
                    }
                    builder.setPayload(file);
                    ConfirmDialog dialog = builder.build();
                    dialog.show(getActivity().getSupportFragmentManager(),
                            "deleteDialog");
                }});
            return true;
        }
        case R.id.filebrowser_menu_rename: {
            final AndroidFile file = getSelectedFile(item
                    .getMenuInfo());
            // The rename dialog appears only when the file reports it can be renamed; otherwise
            // the item is still consumed, with no dialog.
            if (file.canRename(getActivity())) {
                DialogBuilder builder = new DialogBuilder();
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.filebrowser_rename_title);
                builder.setPositiveButton(this, R.string.dialog_ok,
                        "dialogRenameOk");
                builder.setNegativeButton(this, R.string.dialog_cancel, null);
                builder.setPayload(file);
                // dialogInitRename builds the text field prefilled with the current name, and
                // dialogRenameOk reads that field back.
                builder.setViewFactory(this, "dialogInitRename");
                ConfirmDialog dialog = builder.build();
                dialog.show(getActivity().getSupportFragmentManager(), "renameDialog");
            }
            return true;
        }

        case R.id.filebrowser_menu_problem_open: {
            Intent intent = new Intent(getActivity(), TsumegoAct.class);
            intent.setAction("net.alromex.android.tsumego.OPEN_SGF");
            AndroidFile openFile = getSelectedFile(item.getMenuInfo());
            // A null selection or a directory is ignored; only files are opened.
            if (openFile != null && openFile.isFile()) {
                intent.setData(openFile.getUri());
                getActivity().startActivity(intent);
            }
            return true;
        }
        case R.id.filebrowser_menu_tsumego_mark:
        {
            AndroidFile markFile = getSelectedFile(item.getMenuInfo());
            // Only directories can be marked; the directory's URI goes to the info screen as a
            // string extra.
            if(markFile != null && markFile.isDirectory()) {
                Intent intent = new Intent(getActivity(), TsumegoCollectionInfoAct.class);
                intent.putExtra("net.alromex.android.tsumego.info.SgfUri", markFile.getUri().toString());
                startActivity(intent);
            }
            return true;
        }
        case R.id.filebrowser_menu_book_open: {
            Intent intent = new Intent(getActivity(), FlowAct.class);
            AndroidFile openFile = getSelectedFile(item.getMenuInfo());
            if (openFile != null && openFile.isFile()) {
                intent.setData(openFile.getUri());
                getActivity().startActivity(intent);
            }

            return true;
        }
        case R.id.filebrowser_menu_email: {
            final AndroidFile emailFile = getSelectedFile(item.getMenuInfo());
            if(emailFile!=null && emailFile.isFile()) {
                // Composing the email runs off the UI thread and only for files.
                TaskRunner.execute(new BackgroundTask<Void, Void>() {
                    @Override
                    protected Void doInBackground(Void param) {
                        BundleUtil.sendEmail(getActivity(), null, null, emailFile.getUri());
                        return null;
                    }
                });
            }
            return true; }
            
        case R.id.filebrowser_menu_hide: {
            final AndroidFile hideFile = getSelectedFile(item.getMenuInfo());
            TaskRunner.execute(new BackgroundTask<Void, Void>(getActivity()) {
                
                @Override
                protected Void doInBackground(Void var) {
                    // Calls SgfFiles.deleteDbFile for the selected file; the listing is reloaded
                    // afterwards so that it reflects the change.
                    SgfFiles.deleteDbFile(context, hideFile);
                    return null;
                }

                @Override
                protected void onPostExecute(Void var) {
                    refresh();
                }});
            
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }        
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // On recreation the framework uses the no-argument constructor, so the values given to the
        // three-argument constructor come back only from this saved bundle.
        if(savedInstanceState != null) {
            Bundle currentPathBundle = savedInstanceState.getBundle("current_path");
            currentPath = (AndroidFile) BundleUtil.fromBundle(currentPathBundle);
            permittedOps = (PermittedFileOps) savedInstanceState.getSerializable("permitted_ops");
            viewOptions = BundleUtil.getSerializable(savedInstanceState, "view_opt", DirectoryViewOptions.class);
        }
	}


    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // Without a listing there is no entry for the position.
        if(adapter == null) {
            return;
        }

        FileEntry entry = adapter.getItem(position);
        AndroidFile selectedPath = entry.getFile();
        if(listener != null) {
            if(selectedPath.isDirectory()) {
                // The parent entry navigates to currentPath's parent; when getParent returns null,
                // the click does nothing.
                if(entry.isParent()) {
                    AndroidFile parentDir = currentPath.getParent(getActivity());
                    if(parentDir != null) {
                        listener.onFileSelected(parentDir);
                    }
                } else {
                    listener.onFileSelected(selectedPath);
                }
            } else {
                // Any entry that is not a directory goes to onFileOpen.
                listener.onFileOpen(selectedPath, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = FileBrowserListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void dialogCreateOk(ConfirmDialog dialog) {
        View dialogContent = dialog.getDialogView();
        final EditText field = (EditText) dialogContent.findViewById(R.id.filebrowser_input_field);
        final AndroidFile parentDir = (AndroidFile) dialog.getPayload();
        final String name = field.getText().toString();
        // An empty name creates nothing.
        if(name.length() == 0) {
            return;
        }
        TaskRunner.execute(name, new BackgroundTask<String, Object>(){
            @Override
            protected Object doInBackground(
                    String input) throws IOException {
                // The new directory is created in currentPath, read when the task runs;
                // onPostExecute then reloads the listing.
                FileBrowserFragment.this.currentPathOf(FileBrowserFragment.this).createDirectory(getActivity(), name);
                return null;
            }

            @Override
            protected void onPostExecute(Object output) {
                FileBrowserFragment.this.refresh();
            }});
    }

    public void dialogDeleteFile(ConfirmDialog dialog) {
        final AndroidFile file = (AndroidFile) dialog.getPayload();
        TaskRunner.execute(new BackgroundTask<Void, Object>(){

            @Override
            protected Object doInBackground(Void vo) {
                SgfFiles.deleteFile(FileBrowserFragment.this.getActivity(), file);
                return null;
            }

            @Override
            protected void onPostExecute(Object input) {
                // After the delete, the search service is notified with the file and the listing
                // is reloaded.
                SearchServiceClient.onFileOpened(file);
                FileBrowserFragment.this.refresh();
            }});
    }

    public View dialogInitCreate(ConfirmDialog dialog) {
        EditText field = new EditText(getActivity());
        field.setId(R.id.filebrowser_input_field);
        return field;
    }

    /**
     * Uses the same field id as dialogInitCreate, so the OK handlers can find the field in the
     * dialog view.
     */
    public View dialogInitRename(ConfirmDialog dialog) {
        EditText field = new EditText(getActivity());
        field.setId(R.id.filebrowser_input_field);
        AndroidFile file = (AndroidFile) dialog.getPayload();
        String name = file.getName();
        field.setText( name );
        return field;
    }

    public void dialogRenameOk(ConfirmDialog dialog) {
        View dialogContent = dialog.getDialogView();
        final EditText field = (EditText) dialogContent.findViewById(R.id.filebrowser_input_field);
        final AndroidFile file = (AndroidFile) dialog.getPayload();
        if(file == null) {
            return;
        }
        file.getUri();
        final String name = field.getText().toString();
        // Empty input leaves the file unchanged.
        if(name.length() == 0) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<Void, Object>(){

            @Override
            protected Object doInBackground(Void var) throws IOException {
                String newName = name;
                // Only files pass through appendSgfExtension; directories keep the typed name, so
                // a folder renamed to Openings stays Openings.
                if(file.isFile()) {
                    newName = SgfFiles.appendSgfExtension(newName);
                }
                // A sibling that already has the final name aborts the task with an IOException,
                // whose message onError shows; both entries are then left untouched.
                if(file.getParent(getActivity()).findChildByName(getContext(), newName)!= null) {
                    throw new IOException(getString(R.string.filebrowser_file_exists, newName));
                }
                // The search service hears of the change only when renameFile reports success.
                if(SgfFiles.renameFile(getActivity(), file, newName)) {
                    SearchServiceClient.onFileChanged(file);
                }
                return null;
            }

            @Override
            protected void onError(Exception e) {
                // IOExceptions, including the name clash above, become a long toast; other errors
                // go to the default handling.
                if(e instanceof IOException) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } else {
                    super.onError(e);
                }
            }

            @Override
            protected void onPostExecute(Object input) {
                FileBrowserFragment.this.refresh();
            }});
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == null) return super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
        // Opens a name dialog whose payload is the current directory; dialogCreateOk does the
        // creation.
        case R.id.filebrowser_menu_create_dir: {
            AndroidFile path = getCurrentPath();
             
            DialogBuilder builder = new DialogBuilder();
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.filebrowser_create_title);
            builder.setPositiveButton(this, R.string.dialog_ok, "dialogCreateOk");
            builder.setNegativeButton(this, R.string.dialog_cancel, null);
            builder.setViewFactory(this, "dialogInitCreate");
            builder.setPayload(getCurrentPath());
            ConfirmDialog dialog = builder.build();
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            return true;
        }
        case R.id.filebrowser_menu_tsumego_mark:
        {
            Intent intent = new Intent(getActivity(), TsumegoCollectionInfoAct.class);
            // Marks the shown directory itself, unlike the context-menu item, which marks a
            // selected subdirectory.
            intent.putExtra("net.alromex.android.tsumego.info.SgfUri", currentPath.getUri().toString());
            startActivity(intent);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    void showFiles(List<FileEntry> entries) {
        // The revision value serves as the layout format, and layoutForMode turns it into the row
        // layout for the new adapter.
        int format = viewModel.getRevision().getValue();
        adapter = new FileBrowserAdapter(getActivity(), entries, FileBrowserHolder.layoutForMode(format));

        // setListAdapter keeps the adapter even when no list is attached yet.
        setListAdapter(adapter);
    }

    void showPath(AndroidFile path) {
        // Keeps currentPath in step with the view model, so refresh and parent navigation use the
        // directory actually shown.
        currentPath = path;
        String pathName = SgfFiles.getPathForUi(getActivity(), path);
        // A null or empty UI path clears the label instead of showing a location with no path.
        if(pathName!=null && pathName.length() > 0) {
            binding.filebrowserPath.setText(getString(R.string.filebrowser_location, pathName));
        } else {
            binding.filebrowserPath.setText("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewModel != null)  {
            viewModel.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is stored as the Bundle from BundleUtil.toBundle; onCreate reads it back with
        // getBundle and fromBundle.
        outState.putParcelable("current_path", BundleUtil.toBundle(currentPath));
        outState.putSerializable("permitted_ops", permittedOps);
        BundleUtil.putSerializable(outState, "view_opt", viewOptions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the saved path and permissions again before the directory is reopened below.
        if(savedInstanceState != null) {
            Bundle currentPathBundle = savedInstanceState.getBundle("current_path");
            currentPath = (AndroidFile) BundleUtil.fromBundle(currentPathBundle);
            permittedOps = (PermittedFileOps) savedInstanceState.getSerializable("permitted_ops");
        }

        // Requests the directory first; the listing, path, permissions and loading state then
        // arrive through the observers registered below.
        this.openDirectory(currentPath);
        viewModel.getCurrentFile().observe(getViewLifecycleOwner(), this::showPath);
        viewModel.getEntries().observe(getViewLifecycleOwner(), this::showFiles);
        viewModel.getPermittedOps().observe(getViewLifecycleOwner(), this::setPermittedOps);
        viewModel.getLoading().observe(getViewLifecycleOwner(), b -> showLoading(b));
    }

    /**
     * Used on first creation; these values survive recreation only through onSaveInstanceState.
     */
    public FileBrowserFragment(AndroidFile currentPath, PermittedFileOps permittedOps,
                               DirectoryViewOptions viewOptions) {
        this.currentPath = currentPath;
        this.permittedOps = permittedOps;
        this.viewOptions = viewOptions;
    }

    /**
     * Used by the framework on recreation; the fields are then filled from the saved state in
     * onCreate.
     */
    public FileBrowserFragment() {
        super();
    }

    /**
     * Static accessors that the anonymous tasks use to read the fragment's fields at the moment
     * they run.
     */
    static AndroidFile currentPathOf(FileBrowserFragment fileBrowserFragment) {
        return fileBrowserFragment.currentPath;
    }

    static PermittedFileOps permittedOpsOf(FileBrowserFragment fileBrowserFragment) {
        return fileBrowserFragment.permittedOps;
    }

    /**
     * Returns the file of the entry that getSelectedItem chose.
     */
    private AndroidFile getSelectedFile(ContextMenu.ContextMenuInfo menuInfo) {
        FileEntry entry = getSelectedItem(menuInfo);
        return entry.getFile();
    }

    private void showLoading(Boolean loading) {
        // While the flag is true the empty-state text says the list is loading; otherwise it shows
        // the no-file message.
        binding.empty.setText(loading ? R.string.filelist_loading : R.string.filebrowser_nofile);
    }

    @Override
    protected void reloadList() {
        // Rebuilds the adapter from the entries the view model already holds, so a format change
        // does not call openDirectory.
        showFiles(viewModel.getEntries().getValue());
    }

    /**
     * @return the currentPath
     */
    @Override
    public AndroidFile getCurrentPath() {
        return currentPath;
    }

    public void refresh() {
        // Sends the current directory to the view model again, together with the current
        // permissions and options.
        this.openDirectory(currentPath);
    }

    void setPermittedOps(PermittedFileOps ops) {
        // Called by the view model's observer; the next context menu and the next openDirectory
        // call use these permissions.
        permittedOps = ops;
    }

    @Override
    public void openDirectory(AndroidFile directory) {
        // Permissions and view options go with every directory request; afterwards the search
        // service's onFileClosed is called with the directory.
        viewModel.setDirectory(directory, permittedOps, viewOptions);
        SearchServiceClient.onFileClosed(directory);
    }

    @Override
    public void setListener(FileActionListener listener) {
        // Replaces any earlier listener; a null listener turns item clicks into no-ops.
        this.listener = listener;
    }
}
