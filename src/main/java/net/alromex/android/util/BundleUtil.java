/*
 * Static helpers shared across the app; one Gson instance serialises objects both into bundle
 * strings and into JSON files under the app's files directory.
 */
package net.alromex.android.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Helpers for bundles, small JSON files in the app's files directory, numbers in text fields,
 * file permissions, content queries and sending mail.
 */
public class BundleUtil {

    private static final Gson gson = new Gson();

    /** @return true if the directory and everything in it can be deleted. */
    public static boolean canDeleteContents(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read, which counts as
        // not deletable.
        File[] files = dir.listFiles();
        if (files == null || !dir.canWrite())
            return false;
        for (File f : files)
            if (f.isDirectory() ? !canDeleteContents(f) : !isModifiable(f))
                return false;
        return true;
    }

    /** @return true if the file can be written, renamed and deleted. */
    public static boolean isModifiable(File file) {
        File parent = file.getParentFile();
        // Renaming or deleting a file needs write access to its directory; a File with no parent
        // part has none to check.
        return file.canWrite() && (parent == null || parent.canWrite());
    }

    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, Class<T> cls) {
        if (bundle == null)
            return null;
        // Without the class loader set, the bundle cannot unparcel the app's own Parcelable
        // classes.
        bundle.setClassLoader(cls.getClassLoader());
        return cls.cast(bundle.getParcelable(key));
    }

    /**
     * Wraps a Parcelable of the app in a Bundle, so that it can be kept in saved state and read
     * back with the app's class loader.
     */
    public static Bundle toBundle(Parcelable value) {
        if (value == null)
            return null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("value", value);
        return bundle;
    }

    public static Parcelable fromBundle(Bundle bundle) {
        if (bundle == null)
            return null;
        bundle.setClassLoader(BundleUtil.class.getClassLoader());
        return bundle.getParcelable("value");
    }

    /** Store an object in the bundle as JSON. */
    public static void putSerializable(Bundle bundle, String key, Object value) {
        // Stored as a string, so the value needs only to be Gson-serialisable, not Parcelable; a
        // null value is stored as the JSON text "null".
        bundle.putString(key, gson.toJson(value));
    }

    public static <T> T getSerializable(Bundle bundle, String key, Class<T> cls) {
        String json = bundle != null ? bundle.getString(key) : null;
        // A missing key or bundle gives null rather than an exception.
        return json != null ? gson.fromJson(json, cls) : null;
    }

    /** Read an object from a JSON file in the app's files directory. */
    public static <T> T loadJson(Context context, String fileName, Class<T> cls) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file throws FileNotFoundException, an IOException, which the caller must
        // handle.
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, cls);
        }
    }

    public static void saveJson(Context context, String fileName, Object value) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // Overwrites any earlier content of the file.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(value, w);
        }
    }

    /** @return the number with at most the given count of decimals, e.g. 6.5 for 6.50. */
    public static String formatNumber(float value, int decimals) {
        // US symbols keep the decimal point a dot in every locale; the "0" pattern drops trailing
        // zeros, so 3.0 with 2 decimals gives "3" and 6.567 with 2 gives "6.57".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /** @return the number in the text (a comma counts as the decimal point), or def. */
    public static float parseFloat(String text, float def) {
        try {
            // For example " 6,5 " becomes "6.5" and parses to 6.5; text such as "abc" returns def.
            return Float.parseFloat(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** @return the uri of the first row that the selection finds, or null. */
    public static Uri findUri(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        // Only the _id column is asked for, since nothing else is read; try-with-resources closes
        // the cursor even on return.
        try (Cursor c = context.getContentResolver().query(contentUri, new String[]{"_id"},
                selection, selectionArgs, null)) {
            if (c != null && c.moveToFirst())
                return ContentUris.withAppendedId(contentUri, c.getLong(0));
        }
        return null;
    }

    /** Open a mail app with the file as attachment. */
    public static void sendEmail(Activity activity, String address, String subject, Uri attachment) {
        Intent intent = mailIntent(address, subject);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        // Lets the receiving mail app read the attachment URI without its own permission on it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Open a mail app with the SGF data as text. */
    public static void sendEmail(Activity activity, String address, String subject, byte[] data, String fileName) {
        // With no subject, the file name serves as the subject.
        Intent intent = mailIntent(address, subject != null ? subject : fileName);
        intent.putExtra(Intent.EXTRA_TEXT, new String(data, StandardCharsets.UTF_8));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static Intent mailIntent(String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The SGF type narrows the chooser to apps that accept it.
        intent.setType("application/x-go-sgf");
        if (address != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return intent;
    }
}
