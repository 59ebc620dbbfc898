/*
 * Turns exceptions into crash reports: report builds a CrashMsg with thread name, info text,
 * caught flag, time and stack trace and hands it to CrashStore. init sets up the store and
 * installs a default handler that reports an uncaught exception before passing it on.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.alromex.protocols.json.CrashMsg;

/**
 * Records errors and uncaught exceptions as crash reports in the CrashStore, from where the
 * network code sends them to the server.
 */
public class ErrorReporter {

    /**
     * Start recording: uncaught exceptions are stored before the previous handler runs.
     */
    public static void init(Context context) {
        CrashStore.init(context);
        // The earlier handler is kept and called afterwards, so the platform's usual crash
        // handling still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Stored as not caught; the write finishes on the crashing thread before the app goes
            // down.
            report(thread, e, "uncaught", false);
            if (previous != null)
                previous.uncaughtException(thread, e);
        });
    }

    /**
     * @param caught false for an exception that ends the app
     */
    public static void report(Thread thread, Throwable e, String additionalInfo, boolean caught) {
        Log.e("AlroMex", "report " + additionalInfo, e);
        StringWriter trace = new StringWriter();
        // The full stack trace, with causes, goes into the report as text.
        e.printStackTrace(new PrintWriter(trace));
        CrashMsg msg = new CrashMsg();
        msg.getValues().put("thread", thread.getName());
        msg.getValues().put("info", additionalInfo);
        msg.getValues().put("caught", caught);
        // Milliseconds since the epoch at the time of the report.
        msg.getValues().put("time", System.currentTimeMillis());
        msg.getValues().put("trace", trace.toString());
        CrashStore.store(msg);
    }
}
