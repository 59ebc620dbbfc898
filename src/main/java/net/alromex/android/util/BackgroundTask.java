/*
 * Base class for work that a TaskRunner runs off the UI thread, with optional hooks before the
 * work, after it succeeds and when it fails. The no-argument constructor leaves context null.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.Log;

/**
 * Work run by TaskRunner: doInBackground on a worker thread, then onPostExecute with its result,
 * or onError with its exception, on the UI thread.
 * @param <P> parameter type
 * @param <R> result type
 */
public abstract class BackgroundTask<P, R> {

    protected final Context context;
    /**
     * Volatile, so that a cancel from one thread is seen by whichever thread checks isCancelled.
     */
    private volatile boolean cancelled;

    public BackgroundTask() {
        this(null);
    }

    public BackgroundTask(Context context) {
        this.context = context;
    }

    /** Runs on the calling thread before the work starts. */
    protected void onPreExecute() {
    }

    protected abstract R doInBackground(P param) throws Exception;

    protected void onPostExecute(R result) {
    }

    /** The UI thread gets no result or error of a cancelled task. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The default handler only logs the exception, which may be null when a subclass calls it
     * itself.
     */
    protected void onError(Exception e) {
        Log.w("AlroMex", "background task", e);
    }
}
