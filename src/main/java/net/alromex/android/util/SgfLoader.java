/*
 * Loads SGF files in the background for callers that each show one Uri at a time. load records the
 * callback's current Uri in a weak map and then queues a LoadTask on a small thread pool. Both the
 * task and the later UI-thread delivery check that this Uri is still the callback's pending one,
 * so a newer load or a cancel for the same callback drops stale results. Results reach onLoaded on
 * the Activity's UI thread, together with sampleSize.
 */
package net.alromex.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.fileAccess.SgfFileLoadTask;
import net.alromex.android.net.EventManagement;
import net.alromex.sgf.SGFFile;

public class SgfLoader {
    private Context context;
    private ExecutorService executor;
    /**
     * Holds at most 30 files keyed by Uri; load consults it before queuing any work.
     */
    private LruCache<Uri, SGFFile> cache = new LruCache<Uri, SGFFile>(30);
    private int sampleSize;
    /**
     * Weak keys let a discarded callback be collected without a cancel call. The map is
     * synchronized because worker threads and the UI thread both read it.
     */
    private Map<LoadCallback, Uri> pendingCallbacks = Collections.synchronizedMap(new WeakHashMap<LoadCallback, Uri>());
    
    public interface LoadCallback {
        //called on main thread
        void onLoaded(SGFFile file, int sampleSize);
        
        /**
         * Must return a live Activity, because notifyLoaded posts to its UI thread.
         */
        Activity getActivity();
    }
    
    class LoadTask implements Callable<SGFFile> {
        private WeakReference<LoadCallback> callbackRef;
        private FileLoadInfo request;
        
        public LoadTask(FileLoadInfo request, LoadCallback callback) {
            this.request = request;
            this.callbackRef = new WeakReference<LoadCallback>(callback);
        }

        @Override
        public SGFFile call() {
            final LoadCallback callback = callbackRef.get();
            if (callback == null) {
                return null; //callback no longer exists
            }
            Uri uri = request.getUri();
            // Checked before any I/O, so a task whose callback was cancelled or moved to another
            // Uri skips loading.
            if (!isPending(uri, callback)) {
                return null; //request no longer relevant
            }
            try {
                SGFFile file = SgfFileLoadTask.loadFile(context, null, request, null);
                notifyLoaded(uri, file, callback);
                return file;
            } catch (IOException ioe) {
                // After a failure the callback receives nothing beyond the earlier null from load.
                EventManagement.logEvent("exception", "SgfLoader");
                return null;
            }
        }
    }
    
    public SgfLoader(Context context, int sampleSize) {
        this.context = context;
        TaskQueue<Runnable> queue = new TaskQueue<Runnable>();
        // The pool has no core threads and at most four threads, and idle threads end after ten
        // seconds.
        executor = new ThreadPoolExecutor(0, 4, 10, TimeUnit.SECONDS, queue);
        this.sampleSize = sampleSize;
    }
    
    private void submitLoad(Uri uri, LoadCallback callback) {

        // sampleSize is passed to the loader as the game number.
        FileLoadInfo fli = FileLoadInfo.builder()
                .uri(uri)
                .gameNro(sampleSize)
                .autoMode(true)
                .build();
        executor.submit(new LoadTask(fli, callback));
    }
    
    public void load(Uri _uri, final LoadCallback callback) {
        final Uri uri = _uri;
        // Replaces any earlier Uri for this callback, which makes tasks still running for that Uri
        // stale.
        pendingCallbacks.put(callback,uri);
        SGFFile existing = cache.get(uri);
        if (existing != null) {
            //already cached, notify
            notifyLoaded(uri, existing, callback);
        } else {
            //not cached, load
            callback.onLoaded(null, 0);
            // The onLoaded(null, 0) call above runs on the calling thread before the load is
            // queued.
            submitLoad(uri, callback);
        }
    }
    
    void notifyLoaded(final Uri uri, final SGFFile file, final LoadCallback callback) {
        callback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked at delivery, because a cancel or a newer load may happen between
                // posting and running.
                if (isPending(uri, callback)) {
                    callback.onLoaded(file, sampleSize);
                }
            }
        });
    }
    
    boolean isPending(Uri uri, LoadCallback callback) {
        Uri test = pendingCallbacks.get(callback);
        return (test != null && test.equals(uri));
    }
    
    public void cancel(LoadCallback callback) {
        // Queued tasks then return without loading, and results already posted are dropped.
        pendingCallbacks.remove(callback);
    }
}
