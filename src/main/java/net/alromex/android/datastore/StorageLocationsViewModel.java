/*
 * Keeps the user's list of storage locations (content URIs the user granted) as JSON in the
 * default shared preferences under "sharedDirs" and publishes it, with the chosen default and
 * default-download locations, through LiveData. Loading runs in a background task. It re-checks
 * each entry's accessibility, refreshes its name, then drops entries whose URI no longer has a
 * persisted permission and picks the defaults. `readyState` turns true after the first load, and
 * until then every mutating method returns without effect. Each mutation edits the list,
 * re-selects defaults and saves it back to preferences. A shared instance from `getInstance`
 * blocks callers off the main thread until the first load has finished, using `loadLock`.
 */
package net.alromex.android.datastore;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alromex.android.AlroMex;
import net.alromex.android.content.SgfContract;
import net.alromex.android.fileAccess.DirectoryViewOptions;
import net.alromex.android.fileAccess.PermittedFileOps;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.AndroidFileDb;
import net.alromex.android.util.FileUtil.AndroidFileDocument;
import net.alromex.android.util.GsonUriHelper;
import net.alromex.android.util.TaskRunner;
import net.alromex.util.NoObfuscation;

/** Provide access to a List of allowed storage locations and services to configure the list */
public class StorageLocationsViewModel extends AndroidViewModel {

    /**
     * Permission sets for locations. `fullAccessOps` is written onto every stored location on each
     * load and onto every location the user adds.
     */
    public static final PermittedFileOps fullAccessOps =
            new PermittedFileOps(true, true, true, true, true,true, false);
    public static final PermittedFileOps readWriteOps =
            new PermittedFileOps(false, true, true, true, true,false, true);
    public static final PermittedFileOps readOnlyOps =
            new PermittedFileOps(false, true, false, false, false,false, false);
    public static final PermittedFileOps noAccessOps =
            new PermittedFileOps(false, false, false, false, false,false, false);
    /**
     * User-added locations sort by file name ascending, while the two recent-item locations sort
     * by change time, newest first.
     */
    public static final DirectoryViewOptions sortByNameOptions =
            new DirectoryViewOptions(DirectoryViewOptions.Sorting.FILENAME, DirectoryViewOptions.SortingDir.ASC);
    public static final DirectoryViewOptions sortByChangedOptions =
            new DirectoryViewOptions(DirectoryViewOptions.Sorting.CHANGED, DirectoryViewOptions.SortingDir.DESC);

    // fixed locations for recently used files and games
    public static final AvailableLocations recentFilesLocation = new AvailableLocations(
            AndroidFileDb.getRoot().getUri(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, true,
            "Recent files", null, readWriteOps,
            sortByChangedOptions,false);
    /**
     * Lists recent games through the games content URI and allows only the read operations of
     * `readOnlyOps`.
     */
    public static final AvailableLocations recentGamesLocation = new AvailableLocations(
            SgfContract.GamesContract.CONTENT_URI,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, true,
            "Recent games", null, readOnlyOps,
            sortByChangedOptions,false);

    /**
     * A concrete subclass lets Gson learn the element type from the generic superclass when it is
     * given only `AvailableLocationList.class`.
     */
    public static class AvailableLocationList extends ArrayList<AvailableLocations> implements NoObfuscation { }

    /**
     * Built once in the static block with a `Uri` adapter registered, so location URIs can be
     * written to and read from JSON.
     */
    static Gson gson;

    static StorageLocationsViewModel instance;
    static final private Object instanceLock = new Object();

    /**
     * False until the first background load has pruned the list and set the defaults; all mutators
     * check it.
     */
    private MutableLiveData<Boolean> readyState = new MutableLiveData<>(false);
    private MutableLiveData<AvailableLocationList> locationList = new MutableLiveData<>();
    private MutableLiveData<AvailableLocations> selectedLocation = new MutableLiveData<>();
    private MutableLiveData<AvailableLocations> selectedDownloadLocation = new MutableLiveData<>();

    /**
     * Monitor used by `awaitLoad` for waiting and by the load callbacks for waking waiters.
     */
    private final Object loadLock = new Object();

    public StorageLocationsViewModel(Application application) {
        super(application);
    }

    /**
     * Releases the persisted permission, then refreshes with this URI excluded. The entry is
     * therefore removed and the list saved even when the system still lists the permission or the
     * release threw.
     */
    public void releaseLocation(AvailableLocations l) {
        if (!readyState.getValue()) {
            return;
        }
        try {
            getApplication().getContentResolver().releasePersistableUriPermission(l.getUri(), l.getFlags());
        } catch (SecurityException e) {
            // the location is dropped from the list regardless
            AlroMex.reportException(e);
        }
        refreshLocations(true, l.getUri());
    }

    /**
     * `dstPos` is an insertion point in the list before removal. Moving down subtracts one because
     * the removal shifted later items: for A,B,C,D, moving 0 to 3 gives B,C,A,D, and moving 3 to 0
     * gives D,A,B,C.
     */
    public void moveLocation(int srcPos, int dstPos) {
        if (!readyState.getValue()) {
            return;
        }
        List<AvailableLocations> locations = new ArrayList<>(getLocationList().getValue());
        AvailableLocations item = locations.remove(srcPos);
        locations.add(srcPos < dstPos ? dstPos-1 : dstPos, item);
        saveLocations(locations);
        // After saving, the list is re-read from preferences in the background, so accessibility
        // and permissions are checked again and `locationList` is republished.
        reloadAsync();
    }

    /**
     * Matches by URI, sets the flag on the match and clears it on the previous default, editing
     * the published list in place. `updateDefaults` republishes the list through `setValue`, which
     * LiveData allows only on the main thread.
     */
    public void setDefaultLocation(AvailableLocations l) {
        if (!readyState.getValue()) {
            return;
        }
        AvailableLocationList ll = getLocationList().getValue();
        for (int pos = 0; pos < ll.size(); pos++) {
            AvailableLocations l2 = ll.get(pos);
            if (l.getUri().equals(l2.getUri())) {
                ll.set(pos, l2.toBuilder().setDefaultLocation(true).build());
            } else if (l2.isDefaultLocation()) {
                ll.set(pos, l2.toBuilder().setDefaultLocation(false).build());
            }
        }
        updateDefaults(ll);
        saveLocations(ll);
    }

     /**
      * Same steps as `setDefaultLocation`, applied to the download-default flag.
      */
     public void setDefaultDownloadLocation(AvailableLocations l) {
        if (!readyState.getValue()) {
            return;
        }
         AvailableLocationList ll = getLocationList().getValue();
         for (int pos = 0; pos < ll.size(); pos++) {
             AvailableLocations l2 = ll.get(pos);
             if (l.getUri().equals(l2.getUri())) {
                 ll.set(pos, l2.toBuilder().setDefaultDownloadLocation(true).build());
             } else if (l2.isDefaultDownloadLocation()) {
                 ll.set(pos, l2.toBuilder().setDefaultDownloadLocation(false).build());
             }
         }
         updateDefaults(ll);
         saveLocations(ll);
     }

    /**
     * Finds the entry by list equality. If none is found, or the flag already has the requested
     * value, the list is left as is but still republished and saved.
     */
    public void setSearchLocation(AvailableLocations l, boolean search) {
        if (!readyState.getValue()) {
            return;
        }
        AvailableLocationList ll = getLocationList().getValue();
        if (l.isSearch() != search) {
            int pos = ll.indexOf(l);
            if (pos >= 0) {
                ll.set(pos, l.toBuilder().setSearch(search).build());
            }
        }
        updateDefaults(ll);
        saveLocations(ll);
    }

    /**
     * Returns null when nothing is selected, the entry is marked invalid, or its document name can
     * no longer be read right now. The last check queries the provider on every call.
     */
    public AndroidFile getDefaultFile() {
        AvailableLocations l = selectedLocation.getValue();
        if (l == null || !l.isValid() || !isAccessible(l.getUri())) {
            return null;
        }
        return l.getFile(getApplication());
    }

     public AndroidFile getDefaultDownloadFile() {
        AvailableLocations l = selectedDownloadLocation.getValue();
        if (l == null || !l.isValid() || !isAccessible(l.getUri())) {
            return null;
        }
        return l.getFile(getApplication());
     }

    /**
     * Same three checks as `getDefaultFile`, without building a file.
     */
    public boolean hasValidDefault() {
        AvailableLocations l = getSelectedLocation().getValue();
        if (l == null || !l.isValid() || !isAccessible(l.getUri())) {
            return false;
        }
        return true;
    }

    /**
     * Waits only if the list has not been published yet, and checks once rather than in a loop. An
     * interrupt, or a wake-up from the error callback, returns with the list possibly still null.
     */
    private void awaitLoad() {
        synchronized (loadLock) {
            if (locationList.getValue() == null) {
                try {
                    loadLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public LiveData<AvailableLocations> getSelectedLocation() {
        return selectedLocation;
    }

    public LiveData<AvailableLocationList> getLocationList() {
        return locationList;
    }

    public LiveData<Boolean> getReadyState() {
        return readyState;
    }

    /**
     * A missing preference yields "", and Gson returns null for empty input. That null, or a parse
     * error that is reported, both end in an empty list.
     */
    private AvailableLocationList loadLocationList() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String config = null;
        if (sharedPref != null) {
            config = sharedPref.getString("sharedDirs", "");
        }
        AvailableLocationList l = null;
        try {
            l = gson.fromJson(config, AvailableLocationList.class);
        } catch (RuntimeException e) {
            AlroMex.reportException(e);
        }
        if (l == null) {
            l = new AvailableLocationList();
        }
        // re-check accessibility, apply permissions and refresh names of the stored locations
        for (int pos = 0; pos < l.size(); pos++) {
            AvailableLocations av = l.get(pos);
            boolean isValid = isAccessible(av.getUri());
            if (av.isValid() != isValid) {
                av = av.toBuilder().setValid(isValid).build();
                l.set(pos, av);
            }
            // Every stored entry gets `fullAccessOps` here whatever permit was saved, and its name
            // is replaced only when the provider returns a different non-null one.
            String name = AndroidFileDocument.getDocumentName(getApplication(), av.getUri(), null);
                AvailableLocations.AvailableLocationsBuilder builder = av.toBuilder();
                builder.setPermit(fullAccessOps);
                if (name != null && !name.equals(av.getName())) {
                    builder.setName(name);
                }
                av = builder.build();
            l.set(pos, av);
        }
        return l;
    }

    /**
     * If several entries carry a default flag, the last one wins for selection; the earlier flags
     * stay in the list. With no flagged entry, position 0 is flagged and selected, so flags on
     * positions 1 and 3 select 3, and none selects 0. An empty list sets both selections to null.
     */
    private void updateDefaults(AvailableLocationList ll) {
        int defLoc = -1;
        int defDlLoc = -1;
        for (int pos = 0; pos < ll.size(); pos++) {
            AvailableLocations av = ll.get(pos);
            if (av.isDefaultLocation()) {
                defLoc = pos;
            }
            if (av.isDefaultDownloadLocation()) {
                defDlLoc = pos;
            }
        }
        if (ll.size() > 0) {
            if (defLoc < 0) {
                defLoc = 0;
            }
            if (defDlLoc < 0) {
                defDlLoc = 0;
            }
            if (defLoc >= 0 && !ll.get(defLoc).isDefaultLocation()) {
                ll.set(defLoc, ll.get(defLoc).toBuilder().setDefaultLocation(true).build());
            }
            if (defDlLoc >= 0 && !ll.get(defDlLoc).isDefaultDownloadLocation()) {
                ll.set(defDlLoc, ll.get(defDlLoc).toBuilder().setDefaultDownloadLocation(true).build());
            }
        }
        locationList.setValue(ll);
        selectedLocation.setValue(defLoc < 0 ? null : ll.get(defLoc));
        selectedDownloadLocation.setValue(defDlLoc < 0 ? null : ll.get(defDlLoc));
    }

    /**
     * Removes every entry whose URI has no persisted permission, with nothing excluded, then
     * re-selects the defaults.
     */
    private void pruneLocations(AvailableLocationList ll) {
        List<AvailableLocations> staleList = findStaleLocations(ll, null);
        ll.removeAll(staleList);
        updateDefaults(ll);
    }

    /**
     * Works on a copy of the published list, so the entries are replaced rather than changed in
     * place before the list is republished.
     */
    private void refreshLocations(boolean save, Uri excludeLocation) {
        AvailableLocationList current = getLocationList().getValue();
        AvailableLocationList ll = new AvailableLocationList();
        for (AvailableLocations l : current) {
            // inaccessible locations are only marked invalid; those without persisted permission are removed below
            if (l.isValid() && !isAccessible(l.getUri())) {
                l = l.toBuilder().setValid(false).build();
            }
            ll.add(l);
        }
        List<AvailableLocations> staleList = findStaleLocations(ll, excludeLocation);
        if (staleList.size() > 0) {
            ll.removeAll(staleList);
        }
        updateDefaults(ll);
        if (save) {
            saveLocations(ll);
        }
    }

    /**
     * `getPersistedUris` returns a fresh set on each call, so removing the excluded URI affects
     * only this check. For example, with permissions {A,B}, list [A,B,C] and B excluded, B and C
     * come back as stale.
     */
    private List<AvailableLocations> findStaleLocations(AvailableLocationList ll, Uri excludeLocation) {
        Set<Uri> permittedUris = getPersistedUris();
        if (excludeLocation != null) {
            // treat the excluded location as no longer permitted
            permittedUris.remove(excludeLocation);
        }
        List<AvailableLocations> staleList = new ArrayList<>();
        if (ll != null) for (AvailableLocations l : ll) {
            if (!permittedUris.contains(l.getUri())) {
                staleList.add(l);
            }
        }
        return staleList;
    }

    private Set<Uri> getPersistedUris() {
        List<UriPermission> persistedList = getApplication().getContentResolver().getPersistedUriPermissions();
        Set<Uri> permittedUris = new HashSet<>();
        for (UriPermission p : persistedList) {
            permittedUris.add(p.getUri());
        }
        return permittedUris;
    }

    /**
     * Only persists the list; callers republish it themselves. `apply` writes to disk
     * asynchronously.
     */
    private void saveLocations(List<AvailableLocations> ll) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
        if (sharedPref != null) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("sharedDirs", gson.toJson(new ArrayList<>(ll)));
            edit.apply();
        }
    }

    /**
     * Loads in the background, then prunes, publishes and sets `readyState`. Waiters on `loadLock`
     * are woken in a finally block on both success and error, so `awaitLoad` never waits on a load
     * that has already ended.
     */
    private void reloadAsync() {
        TaskRunner.execute(new BackgroundTask<Void, AvailableLocationList>() {
            @Override
            protected AvailableLocationList doInBackground(Void aVoid) {
                return loadLocationList();
            }

            @Override
            protected void onPostExecute(AvailableLocationList locationList) {
                try {
                    pruneLocations(locationList);
                    readyState.setValue(true);
                } finally {
                    synchronized (loadLock) {
                        loadLock.notifyAll();
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                try {
                    super.onError(e);
                } finally {
                    synchronized (loadLock) {
                        loadLock.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Waits for the first load, then adds the URI or rebuilds its existing entry. If no entry yet
     * holds a default flag, this one takes it. A rebuilt entry keeps its search flag and any
     * default flags it had, and a new entry is searchable. The list is saved and then reloaded in
     * the background.
     */
    public void addLocation(final Uri uri, final int flags) {
        // the file system access is done in a background task
        if (uri == null) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<Void, Object>() {
            @Override
            protected Object doInBackground(Void aVoid) {
                awaitLoad();
                List<AvailableLocations> ll = new ArrayList<>(getLocationList().getValue());
                boolean defLoc = true;
                boolean defDlLoc = true;
                for (AvailableLocations l: ll) {
                    if (l.isDefaultLocation()) {
                        defLoc = false;
                    }
                    if (l.isDefaultDownloadLocation()) {
                        defDlLoc = false;
                    }
                }

                String docName = AndroidFileDocument.getDocumentName(getApplication(), uri,null);
                String docSummary = AndroidFileDocument.getDocumentSummary(getApplication(), uri);
                if (docSummary == null || docSummary.length() == 0) {
                    // When the provider has no summary, the last path segment of the URI is shown
                    // instead.
                    docSummary = uri.getLastPathSegment();
                }
                boolean replacedExistingEntry = false;
                for (int pos = 0; pos < ll.size(); pos++) {
                    AvailableLocations l = ll.get(pos);
                    if (l.getUri().equals(uri)) {
                        l = new AvailableLocations(uri, flags, isAccessible(uri), docName, docSummary, fullAccessOps,
                                l.isSearch(), l.isDefaultLocation() || defLoc, l.isDefaultDownloadLocation() || defDlLoc, sortByNameOptions);
                        ll.set(pos, l);
                        replacedExistingEntry = true;
                    }
                }
                if (!replacedExistingEntry) {
                    ll.add(new AvailableLocations(uri, flags, isAccessible(uri), docName, docSummary, fullAccessOps,true, defLoc, defDlLoc, sortByNameOptions));
                }
                saveLocations(ll);
                reloadAsync();
                return null;
            }
        });
    }

    private boolean isAccessible(Uri uri) {
        // a location is accessible when its document name can be read
        return AndroidFileDocument.getDocumentName(getApplication(), uri, null) != null;
    }

    /**
     * Only the thread that created the instance starts its first load, outside the lock, so the
     * load is queued once.
     */
    public static StorageLocationsViewModel getInstance() {
        boolean createInstance = false;
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new StorageLocationsViewModel((Application) AlroMex.getContext());
                    createInstance = true;
                }
            }
            if (createInstance) {
                instance.reloadAsync();
            }
        }
        // off the main thread, wait until the location list has been loaded
        if (Looper.myLooper() != Looper.getMainLooper() && instance.locationList.getValue() == null) {
            instance.awaitLoad();
        }
        return instance;
    }

    static {
        // Runs when the class loads, so `gson` exists before the first load or save uses it.
        GsonBuilder builder = new GsonBuilder();
        builder = GsonUriHelper.registerUriAdapter(builder);
        gson = builder.create();
    }
}
