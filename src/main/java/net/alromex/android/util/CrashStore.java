/*
 * Holds at most one crash report as a JSON file in the app's files directory. init must run first,
 * so that store writes to the file and takePending reads it back and deletes it. All three methods
 * are synchronized on the class, so a write and a take never interleave.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import net.alromex.protocols.json.CrashMsg;

/**
 * Keeps the last crash report in a file until it is sent to the server.
 */
public class CrashStore {

    /**
     * Null until init; until then reports are dropped.
     */
    private static File file;

    static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "pending_crash.json");
    }

    static synchronized void store(CrashMsg msg) {
        if (file == null)
            return;
        // Overwrites the file, so a newer report replaces one that was not yet taken.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(msg, w);
        } catch (IOException e) {
            Log.w("AlroMex", "storing crash", e);
        }
    }

    /**
     * @return the stored crash report, or null; it is removed from the store.
     */
    public static synchronized CrashMsg takePending() {
        if (file == null || !file.exists())
            return null;
        CrashMsg msg = null;
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which the caller receives as no report.
            msg = new Gson().fromJson(r, CrashMsg.class);
        } catch (IOException | RuntimeException e) {
            Log.w("AlroMex", "reading crash", e);
        }
        // Deleted even when reading failed, so a damaged report is not read again on every call.
        file.delete();
        return msg;
    }
}
