/*
 * Runs search index updates and pattern searches on background threads, for bound clients and for
 * start intents. onStartCommand posts each intent and its start id to a handler on a private
 * HandlerThread, and handleStart takes them one at a time. An update intent starts the update
 * thread. A START_SEARCH intent first cancels any update, waits up to a second for it, and then
 * runs the registered SearchTask2 on its own thread. Bound clients call startSearch, which records
 * the task under its query and its id and sends the START_SEARCH intent to the service itself.
 * statusByStartId holds one cancel status for each start id still working; when it empties, the
 * service asks to stop.
 */
package net.alromex.android.search.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.util.Log;

import com.google.common.collect.MapMaker;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.search.SearchManager;
import net.alromex.android.AlroMex;
import net.alromex.android.search.IndexStatusListener;
import net.alromex.android.search.SearchIndexStatus;
import net.alromex.android.search.SearchNode;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.engine.MultiThreadSearch;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;

/**
 * Background service which runs search index updates and pattern searches against the index.
 */
public class SearchService extends Service {
    // Define our custom Binder type
    public class SearchBinder extends Binder {
        /**
         * Returns the outer service, so a bound client calls its public methods directly.
         */
        SearchService getService() {
            return SearchService.this;
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread's looper, so start intents are handled in arrival order,
            // never two at once; arg1 carries the start id and obj the intent.
            handleStart((Intent) msg.obj, msg.arg1);
        }
    }

    private final IBinder binder = new SearchBinder();

    private volatile boolean destroyed = false;
    private volatile Looper looper;
    private volatile ServiceHandler handler;
    /**
     * Written on every bind and rebind; idleCheck compares it with the current time.
     */
    private volatile long lastBindTime;   // Across all bindings
    /**
     * The start id most recently handled; stopIfIdle passes it to stopSelf, which stops the
     * service only if no newer start has arrived.
     */
    private volatile int startId;
    /**
     * Non-null while an update runs; startUpdate and handleStart use it as the guard, and the
     * update thread clears it when it ends.
     */
    private volatile Thread updateThread;

    // Cancel status of the work started for each start id.
    private final ConcurrentHashMap<Integer, CancelStatus> statusByStartId = new ConcurrentHashMap<>();

    // Searches by query and queries by search id. Search threads may remove stale entries,
    // so concurrent maps are used.
    private final ConcurrentHashMap<SearchNode,SearchTask2> handlesByQuery = new ConcurrentHashMap<>();
    /**
     * Maps the hex id handed to clients back to its query, so an id lookup goes id to query to
     * task.
     */
    private final ConcurrentHashMap<String,SearchNode> queryById = new ConcurrentHashMap<>();

    /**
     * Weak keys let a listener that was never removed be garbage collected.
     */
    private Set<IndexStatusListener> listeners = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    /**
     * The last status dispatched, replayed to each new listener in addListener.
     */
    private SearchIndexStatus searchResults;
    /**
     * Raised on bind and rebind, lowered on unbind; idleCheck treats zero or less as unbound.
     */
    private int bindCount = 0;

    /**
     * Belongs to the current or last update; cancelCurrent cancels it, and so does handleStart
     * before each non-update intent.
     */
    private CancelStatus cancelStatus = new DefaultCancelStatus();

    /**
     * Root node of the query most recently passed to startSearch.
     */
    private SearchNode currentSearch;

    /**
     * Counts START_SEARCH runs whose thread has not finished; while it is above zero, update
     * intents are ignored.
     */
    private final AtomicInteger pendingStarts = new AtomicInteger();
    private Random random = new SecureRandom();

    /**
     * Synchronized so that two callers cannot both pass the null check. A null startId, as from
     * update(), leaves the run out of statusByStartId, so its end does not call onSearchFinished.
     */
    private synchronized void startUpdate(final Integer startId, final boolean rebuild, final boolean prune) {
        if (updateThread != null) { // update already running
            return;
        }
        Log.i("AlroMex", "Background update starting");
        // Each run gets its own status, so a cancel of an earlier run does not stop this one.
        cancelStatus = new DefaultCancelStatus();
        if (startId != null) {
            // While this entry exists the service does not stop itself, and setCurrentSearch and
            // onDestroy can cancel the update.
            statusByStartId.put(startId, (DefaultCancelStatus) cancelStatus);
        }
        final SearchManager manager = SearchManager.getInstance();
        // The manager reports index status through resultsListener, which forwards it to
        // dispatchResults.
        manager.setListener(resultsListener);
        updateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        manager.runSearch(SearchService.this, cancelStatus, rebuild, prune);
                    } catch (@SuppressWarnings("deprecation") ThreadDeath|OperationCanceledException death) {
                        // A cancelled update ends through one of these exceptions and is only
                        // logged.
                        Log.i("AlroMex", "Background update cancelled");
                    } catch (SecurityException se) {
                        Log.w("AlroMex", "No permission to read filesystem? " + se.getLocalizedMessage());
                    } catch (RuntimeException rte) {
                        Log.w("AlroMex", "Error in database update " + rte.getLocalizedMessage(), rte);
                        AlroMex.reportException(rte);
                        // Rethrown after reporting, so the thread ends with the exception; the
                        // finally block still runs.
                        throw rte;
                    } finally {
                        // Cleared before onSearchFinished, so the next update can start even if
                        // this one failed.
                        updateThread = null;
                        if (startId != null) {
                            onSearchFinished(startId);
                        }
                        Log.i("AlroMex", "Background update completed");
                    }
                }
            };
        updateThread.start();
    }

    private void setCurrentSearch(SearchNode search) {
        // Roots are compared, so a refined query under the same root does not cancel anything.
        search = search.getRoot();

        if (!search.equals(currentSearch)) {
            currentSearch = search;

            // A new query was started. Cancel the searches that are still running.
            for (CancelStatus status : statusByStartId.values()) {
                // Cancels every tracked status: the update's, the running searches' and the
                // placeholders of intents still waiting. The entries stay until their work calls
                // onSearchFinished.
                status.cancel();
            }
        }
    }

    private SearchTask2 findHandleById(String id) {
        SearchNode search = queryById.get(id);
        // Null when the id is unknown or its task has been unregistered.
        return search == null ? null : findHandle(search);
    }

    private void register(SearchNode query, SearchTask2 handle) {
        // Both maps change together; unregister removes both entries using the handle's search id.
        this.handlesByQuery.put(query, handle);
        queryById.put(handle.getSearchId(), query);
    }

    private void unregister(SearchNode query) {
        SearchTask2 handle = handlesByQuery.remove(query);
        if (handle != null) {
            queryById.remove(handle.getSearchId());
        }
    }

    private void onStartDone(int startId) {
        // Balances the increment made in handleStart before runSearch.
        pendingStarts.decrementAndGet();
        onSearchFinished(startId);
    }

    private void runSearch(final int startId, String searchId) {
        // Called on the handler thread. If the task is gone, for instance cancelled before the
        // intent arrived, the start id is finished at once.
        final SearchTask2 task = findHandleById(searchId);
        if (task == null) {
            onStartDone(startId);
            return;
        }
        // Replaces the placeholder status put in handleStart, so a cancel now reaches the running
        // search.
        statusByStartId.put(startId, task.getCancelStatus());
        Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The service may have been destroyed while this start waited.
                        if (destroyed) {
                            return;
                        }
                        SearchNode entry = task.getSearchEntry();
                        SearchNode parent = entry.getParent();
                        // A child query searches within its parent's results: the parent's
                        // iterator becomes this task's source. If the parent has no iterator yet,
                        // the task searches the whole index.
                        if (parent != null) {
                            MultiThreadSearch<?> parentSearch = findHandle(parent);
                            if (parentSearch != null) {
                                ResultIterator parentResults = parentSearch.getIterator();
                                if (parentResults != null) {
                                    task.setIterator(parentResults);
                                }
                            } else {
                                Log.w("AlroMex", "Expected parent search missing");
                                // The task stays registered; the finally block still finishes the
                                // start id.
                                return;
                            }
                        }
                        task.doSearch(task.getCancelStatus());
                        // Failed or cancelled tasks are dropped, so a later startSearch for the
                        // same query creates a new one; finished tasks stay for their results and
                        // status.
                        if (task.isFailed() || task.getCancelStatus().isCancelled()) {
                            unregister(entry);
                        }
                    } finally {
                        onStartDone(startId);
                    }
                }
        };
        thread.start();
    }

    // Returns true if the search is complete; otherwise cancels and drops it.
    private boolean cancelIfIncomplete(SearchTask2 task) {
        if (task.isDone()) {
            return true;
        } else {
            // The task's own status is cancelled, which is the one runSearch put into
            // statusByStartId.
            task.getCancelStatus().cancel();
            unregister(task.getSearchEntry());
            return false;
        }
    }

    public synchronized boolean cancel(SearchNode query) {
        // Returns false when the query has no task, true when its task was already done and kept,
        // and false when it was cancelled.
        SearchTask2 handle = findHandle(query);
        if (handle == null) {
            return false;
        }
        return cancelIfIncomplete(handle);
    }

    public synchronized void update(boolean rebuild, boolean prune) {
        // Not tracked by a start id, and does nothing if an update is already running.
        startUpdate(null, rebuild, prune);
    }

    void dispatchResults(SearchIndexStatus status) {
        // Runs on the update thread when called through resultsListener, and on the caller's
        // thread when called from addListener.
        searchResults = status;
        for (IndexStatusListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    public void waitForUpdate(long timeoutMillis) {
        // The field is read once, since the update thread may set it to null meanwhile; the join
        // returns after the timeout even if the update still runs.
        Thread thread = updateThread;
        if (thread != null) {
            try {
                thread.join(timeoutMillis);
            } catch (InterruptedException ie) {
                Log.d("AlroMex", "Timeout waiting update to stop");
            }
        }
    }

    public void addListener(IndexStatusListener listener) {
        listeners.add(listener);
        SearchManager manager = SearchManager.getInstance();
        // With no status yet dispatched, one is created by the manager, so a new listener always
        // gets a status at once.
        if (searchResults == null) {
            searchResults = manager.createStatus(false);
        }
        dispatchResults(searchResults);
    }

    public synchronized void removeLocalSearches() {
        // Iterating a concurrent map's key set allows the removals made by unregister. The tasks
        // are dropped but not cancelled.
        for (SearchNode query : handlesByQuery.keySet()) {
            SearchParams params = query.getRoot().getParams();
            if (params.getSgfType().contains("LOCAL")) {
                unregister(query);
            }
        }
    }

    /**
     * Delivers the results of the search with the given id to the listener.
     */
    public synchronized void readResults(String handleId, SearchListener listener) {
        SearchTask2 handle = findHandleById(handleId);
        if (handle == null) {
            // An unknown id still gets a start and a done callback, so the listener is not left
            // waiting.
            listener.searchStart(null);
            listener.searchDone();
            return;
        } else {
            final SearchTask2 task = handle;
            final SearchListener finalListener = listener;
            new Thread() {
                    @Override
                    public void run() {
                        // Read in a separate thread so the service lock isn't held.
                        task.readResults(finalListener);
                    }
                }.start();
        }
    }

    public synchronized String startSearch(SearchNode search) {
        // This may cancel running work of another query before the new task is looked up.
        setCurrentSearch(search);

        SearchTask2 task = findHandle(search);
        // An equal query that is still registered reuses its task and id, and no second intent is
        // sent.
        if (task == null) {
            // random hex id identifies the search within this application
            task = new SearchTask2(this, Long.toHexString(random.nextLong()), search);
            register(search, task);
            // The intent comes back through onStartCommand and handleStart to runSearch, which
            // starts the task.
            Intent intent = new Intent(this, SearchService.class);
            intent.setAction("net.alromex.android.search.START_SEARCH");

            intent.putExtra("SEARCH_ID", task.getSearchId());
            try {
                startService(intent);
            } catch (IllegalStateException e) {
                // Reported and swallowed, so the id is still returned. The task never runs, so it
                // is dropped and a later request creates a new one.
                unregister(search);
                AlroMex.reportException(e);
            }
        }
        return task.getSearchId();
    }

    public synchronized Map<String, Object> getStatus(SearchNode search) {
        SearchTask2 task = findHandle(search);
        if (task == null) {
            return null; // never existed, or has been cancelled
        }
        return task.getStatus();
    }

    public synchronized Map<String, Object> getStatusForHandle(SearchListener.SearchHandle handle) {
        // Only SearchTask2 handles carry a status here; any other handle gives null.
        if (!(handle instanceof SearchTask2)) {
            return null;
        }
        return ((SearchTask2) handle).getStatus();
    }

    /**
     * Cancels the searches that are still running; finished ones stay for their results. Those of
     * the current query stay too: a screen that was just opened (or just refreshed) runs them.
     */
    public synchronized void cancelAll() {
        for (SearchTask2 task : handlesByQuery.values()) {
            // Tasks of the current root are skipped; for the others, cancelIfIncomplete removes
            // unfinished tasks while this loop runs, which the concurrent map allows.
            if (!task.getSearchEntry().getRoot().equals(currentSearch)) {
                cancelIfIncomplete(task);
            }
        }
    }

    /**
     * Cancels the running index update.
     */
    public synchronized void cancelCurrent() {
        // Affects only the index update, not running searches.
        cancelStatus.cancel();
    }

    private SearchTask2 findHandle(SearchNode query) {
        return handlesByQuery.get(query);
    }

    void stopIfIdle() {
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds and rebinds update the same counter and time that idleCheck reads.
        bindCount++;
        lastBindTime = System.currentTimeMillis();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A separate looper keeps start handling, which may block up to a second in waitForUpdate,
        // off the main thread.
        HandlerThread thread = new HandlerThread("SearchService");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Read by search threads that have not started working yet.
        destroyed = true;
        // Ends the handler thread; start messages still queued are not handled.
        looper.quit();
        // Cancel all running work without waiting for it to complete
        for (CancelStatus status : statusByStartId.values()) {
            status.cancel();
        }
    }

    protected void onSearchFinished(int startId) {
        // For example, with start ids 3 and 4 tracked, finishing 3 leaves one entry and nothing
        // happens; finishing 4 empties the map and stopIfIdle runs.
        statusByStartId.remove(startId);
        if (statusByStartId.size() == 0) {
            stopIfIdle();
        }
    }

    void handleStart(Intent intent, int arg1) {
        // Recorded first, so stopIfIdle uses the newest start id.
        startId = arg1;
        if (intent == null || intent.getAction() == null) {
            // An intent without an action has no work, so its start id is finished.
            onSearchFinished(arg1);
            return;
        }
        if (intent.getAction().equals("net.alromex.android.search.UPDATE_INDEX") ||
            intent.getAction().equals("net.alromex.android.search.REBUILD_INDEX") ||
            intent.getAction().equals("net.alromex.android.search.PRUNE_INDEX")) {
            if (updateThread == null && pendingStarts.get() == 0) {
                // UPDATE_INDEX gives rebuild false and prune false, REBUILD_INDEX gives rebuild
                // true, and PRUNE_INDEX gives prune true.
                startUpdate(arg1, intent.getAction().equals("net.alromex.android.search.REBUILD_INDEX"), intent.getAction().equals("net.alromex.android.search.PRUNE_INDEX"));
            }
            return;
        }
        // Held under this start id while waiting, so an update that ends meanwhile does not stop
        // the service.
        statusByStartId.put(arg1, new DefaultCancelStatus());
        // Before starting a search intent, wait for update to stop
        cancelStatus.cancel();
        waitForUpdate(1000L);
        // Any other action only waits for the update and then finishes its start id.
        if (intent.getAction().equals("net.alromex.android.search.START_SEARCH")) {
            pendingStarts.incrementAndGet();
            runSearch(arg1, intent.getStringExtra("SEARCH_ID"));
            return;
        }
        onSearchFinished(arg1);
    }

    @Override
    public void onRebind(Intent intent) {
        bindCount++;
        lastBindTime = System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the work is handed to the handler thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // Don't restart if killed
        return START_NOT_STICKY;
    }

    private final Runnable idleCheck = new Runnable() {
            @Override
            public void run() {
                // For example, an unbind at time t leaves bindCount 0 and schedules this check for
                // t+2000, which then stops the service. A rebind at t+1000 raises bindCount to 1
                // and sets lastBindTime to t+1000; at t+2000 the sum t+3000 is still ahead, so the
                // service stays.
                if (bindCount <= 0 || lastBindTime + 2000L < System.currentTimeMillis()) {
                    stopIfIdle();
                }
            }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        if (bindCount == 0) {
            // Scheduled only when the last binding goes away.
            handler.postDelayed(idleCheck, 2000L);
        }
        return true;   // onRebind needed at next bind
    }

    /**
     * Registered with the SearchManager by startUpdate, so update progress reaches this service's
     * listeners.
     */
    private IndexStatusListener resultsListener = new IndexStatusListener() {
        @Override
        public void onStatusChanged(SearchIndexStatus status) {
            dispatchResults(status);
        }
    };

    public void removeListener(IndexStatusListener listener) {
        listeners.remove(listener);
    }
}
