/*
 * Runs work on one fixed pool of four threads shared by the whole process and delivers results
 * through a main-looper handler. execute calls onPreExecute on the calling thread, doInBackground
 * on a worker, then onPostExecute or onError on the UI thread unless the task was cancelled
 * meanwhile.
 */
package net.alromex.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs BackgroundTasks and plain runnables on a shared pool of worker threads, and hands
 * runnables to the UI thread.
 */
public class TaskRunner {

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static <R> void execute(BackgroundTask<Void, R> task) {
        execute(null, task);
    }

    public static <P, R> void execute(final P param, final BackgroundTask<P, R> task) {
        task.onPreExecute();
        executor.execute(() -> {
            try {
                final R result = task.doInBackground(param);
                post(() -> {
                    // Cancellation is checked on the UI thread just before delivery, so a task
                    // cancelled while it ran gets no callback.
                    if (!task.isCancelled())
                        task.onPostExecute(result);
                });
            } catch (final Exception e) {
                post(() -> {
                    if (!task.isCancelled())
                        task.onError(e);
                });
            }
        });
    }

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Run on the UI thread. */
    public static void post(Runnable runnable) {
        uiHandler.post(runnable);
    }
}
