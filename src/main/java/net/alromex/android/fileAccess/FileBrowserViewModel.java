/*
 * Keeps a directory browser's state in LiveData: current directory, allowed operations, sort
 * options, a loading flag and the rows shown. setDirectory bumps a load id and calls reload, which
 * clears the rows, cancels any earlier listing and starts loadEntries on a background task.
 * Results, including partial listings posted from the listing callback, are published only while
 * their load id is still the latest. buildEntries sorts the listing and puts a parent-directory
 * row first when traversal is allowed. The revision value mirrors a global counter in AlroMex that
 * refresh increments.
 */
package net.alromex.android.fileAccess;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alromex.android.AlroMex;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.FileFilter2;
import net.alromex.android.util.FileUtil.FileListing;
import net.alromex.android.util.FileUtil.FileMetadata;
import net.alromex.android.util.FileUtil.ListingCallback;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;

public class FileBrowserViewModel extends AndroidViewModel {

    private MutableLiveData<PermittedFileOps> permittedOps = new MutableLiveData<>();
    /**
     * Starts from the shared counter in AlroMex; refresh and onResume keep it in step.
     */
    private MutableLiveData<Integer> revision = new MutableLiveData<>(AlroMex.getListType());
    private MutableLiveData<DirectoryViewOptions> options = new MutableLiveData<>();
    private MutableLiveData<AndroidFile> currentFile = new MutableLiveData<>();
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    /**
     * Created lazily by getEntries, onResume or reload, so it stays null until one of them runs.
     */
    private MutableLiveData<List<FileEntry>> entries;
    private MutableLiveData<FileEntry> selection = new MutableLiveData<>();
    /**
     * Cancel handle of the listing in progress, replaced on every reload that has a directory.
     */
    private CancelStatus cancelStatus;
    /**
     * Incremented by setDirectory; any load whose id differs from this is stale.
     */
    private int loadId;

    public FileBrowserViewModel(Application application) {
        super(application);
    }

    public LiveData<AndroidFile> getCurrentFile() {
        return currentFile;
    }

    public LiveData<Integer> getRevision() {
        return revision;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<PermittedFileOps> getPermittedOps() {
        return permittedOps;
    }

    public LiveData<DirectoryViewOptions> getOptions() {
        return options;
    }

    /**
     * Increments the global counter and publishes the new value; for example, 4 becomes 5 and
     * observers of getRevision see 5.
     */
    public void refresh() {
        AlroMex.setListType(AlroMex.getListType() + 1);
        setRevision(AlroMex.getListType());
    }

    /**
     * Clears the rows and cancels the previous listing first, so rows from the old directory never
     * stay visible; with a null file or ops, nothing new is loaded.
     */
    private void reload(AndroidFile file, PermittedFileOps ops, DirectoryViewOptions opts) {
        loading.setValue(true);

        if (entries == null) {
            entries = new MutableLiveData<>();
        }
        entries.setValue(Collections.emptyList());

        // The old listing is told to stop; its results are also filtered out by the loadId checks.
        if (cancelStatus != null) {
            cancelStatus.cancel();
            cancelStatus = null;
        }

        if (file != null && ops != null) {
            currentFile.setValue(file);
            permittedOps.setValue(ops);
            options.setValue(opts);
            cancelStatus = new DefaultCancelStatus();
            loadEntries(loadId);
        }
    }

    /**
     * Picks up any change to the global counter made while paused and makes sure entries exists.
     */
    public void onResume() {
        revision.setValue(AlroMex.getListType());
        if (entries == null) {
            reload(null, null, null);
        }
    }

    public LiveData<List<FileEntry>> getEntries() {
        if (entries == null) {
            reload(null, null, null);
        }
        return entries;
    }

    /**
     * The id is bumped before reload, so loads already running find they are stale.
     */
    public void setDirectory(AndroidFile file, PermittedFileOps ops, DirectoryViewOptions opts) {
        ++loadId;
        reload(file, ops, opts);
    }

    public void setRevision(int value) {
        revision.setValue(value);
    }

    // Results of a load are dropped once a newer directory has been requested.
    void loadEntries(final int loadId) {
        // Returns at once if another directory was requested between scheduling and this call.
        if (loadId != this.loadId) {
            return;
        }
        Context context = getApplication().getApplicationContext();
        // Reads the values reload just stored; they are captured here, so later changes don't
        // affect this task.
        AndroidFile file = getCurrentFile().getValue();
        final PermittedFileOps ops = getPermittedOps().getValue();
        final DirectoryViewOptions options = getOptions().getValue();

        TaskRunner.execute(file, new BackgroundTask<AndroidFile, List<FileEntry>>(context) {
            @Override
            protected List<FileEntry> doInBackground(AndroidFile file) {
                return listEntries(context, file, ops, options, cancelStatus, loadId);
            }

            @Override
            protected void onPostExecute(List<FileEntry> list) {
                // A stale load's result is dropped, and loading keeps whatever value the newer
                // load set.
                if (FileBrowserViewModel.this.loadId == loadId) {
                    entries.setValue(list);
                    loading.setValue(false);
                }
            }

            @Override
            protected void onError(Exception e) {
                // Clears the loading flag on failure regardless of load id, then leaves reporting
                // to the base class.
                loading.setValue(false);
                super.onError(e);
            }
        });
    }

    /**
     * Runs on the background thread. It returns an empty list when there is no directory;
     * otherwise it lists the directory, keeping subdirectories and SGF-type files, and builds rows
     * from the final listing.
     */
    List<FileEntry> listEntries(Context context, AndroidFile dir, PermittedFileOps ops, DirectoryViewOptions opts,
                                CancelStatus cancelStatus, int loadId) {
        if (dir == null) {
            return Collections.emptyList();
        }

        FileListing listing = dir.listFiles(context, new FileFilter2() {
            @Override
            public boolean matches(boolean isFile, String name, String mimeType, boolean directory) {
                // Keeps directories, then entries whose MIME type maps to an SGF type, and
                // otherwise files whose extension does; -1 means no match.
                if (directory) {
                    return true;
                }
                if (mimeType != null && SGFFile.getTypeFromMimetype(mimeType) != -1) {
                    return true;
                }
                return SGFFile.getExtensionType(SGFUtil.getExtension(name)) != -1;
            }
        }, cancelStatus, new ListingCallback() {
            @Override
            public void onListed(final FileListing listing) {
                // Partial results are applied through TaskRunner.post, and only while this load is
                // still current and loading.
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId == FileBrowserViewModel.this.loadId && loading.getValue()) {
                            entries.setValue(buildEntries(context, dir, ops, opts, listing));
                        }
                    }
                });
            }
        });
        return buildEntries(context, dir, ops, opts, listing);
    }

    /**
     * Sorts the listing's files in place, then builds the rows. ops must not be null, and dir is
     * used only when traversal is allowed.
     */
    List<FileEntry> buildEntries(Context context, AndroidFile dir, PermittedFileOps ops, DirectoryViewOptions opts, FileListing listing) {
        List<AndroidFile> files = listing != null ? listing.getFiles() : new ArrayList<AndroidFile>();
        // Descending order flips the sign; for example, a name comparison of -3 becomes 3.
        // Directories still come first, because that rule ignores sgn.
        final int sgn = opts == null || opts.getDir() == DirectoryViewOptions.SortingDir.ASC ? 1 : -1;
        Collections.sort(files, (f1, f2) -> compareFiles(opts, listing, sgn, f1, f2));

        List<FileEntry> result = new ArrayList<>();

        // The parent row is labelled with the localised parent string plus "/" and is added only
        // when traversal is allowed and dir has a parent.
        if (ops.isAllowTraversal()) {
            AndroidFile parent = dir.getParent(context);
            if (parent != null) {
                String parentName = context.getString(R.string.filebrowser_parent) + "/";
                result.add(new FileEntry(parentName, parent, true));
            }
        }

        for (AndroidFile file : files) {
            String name = null;
            // Directories get a trailing "/" and are left out entirely when traversal is not
            // allowed.
            if (file.isFile()) {
                name = file.getName();
            } else if (ops.isAllowTraversal()) {
                name = file.getName() + "/";
            }
            if (name != null) {
                result.add(new FileEntry(name, file));
            }
        }

        return result;
    }

    // Directories come first; then optional ordering by change time, then by name.
    private static int compareFiles(DirectoryViewOptions opts, FileListing listing, int sgn, AndroidFile f1, AndroidFile f2) {
        // A file sorts after a directory in either direction.
        if (f1.isFile() != f2.isFile()) {
            return (f1.isFile() ? 1 : -1);
        }
        // A missing modification time counts as -1, so it sorts before any real time in ascending
        // order.
        if (opts != null && opts.getSort() == DirectoryViewOptions.Sorting.CHANGED) {
            Map<AndroidFile, FileMetadata> attrs = listing.getFileMetadata();
            FileMetadata a1 = attrs.get(f1);
            FileMetadata a2 = attrs.get(f2);
            long d1 = a1.getLastModified() != null ? a1.getLastModified() : -1;
            long d2 = a2.getLastModified() != null ? a2.getLastModified() : -1;
            if (d1 != d2) {
                return sgn * Long.compare(d1, d2);
            }
        }
        String n1 = f1.getName();
        String n2 = f2.getName();
        // If either name is null, the result is 1, which places f1 after f2.
        return n1 != null && n2 != null ? sgn * n1.compareTo(f2.getName()) : 1;
    }
}
