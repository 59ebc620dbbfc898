/*
 * Represents a document or directory reached through the Storage Access Framework and keeps the
 * chain of document Uris from the root it was reached through down to itself. Capability checks,
 * existence and metadata come from small content-resolver queries on the last Uri in that chain.
 * Create, delete and rename go through DocumentsContract calls that turn failures into null or
 * false. Children built during listing or creation inherit this path with their own Uri appended,
 * so getParent and getPathString can walk back up without asking the provider for ancestors.
 */
package net.alromex.android.util.FileUtil;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.util.CancelListener;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;

public class AndroidFileDocument extends AndroidFileContent {
    /**
     * Bit 9 of the provider's flags column; isVirtual tests it against the value from getFlags.
     */
    private static final int FLAG_VIRTUAL_DOCUMENT = 1 << 9;

    /**
     * The last element of the list is the Uri of this document, all other elements are the Uris
     * of its parent directories.
     */
    private final List<Uri> path = new ArrayList<>();

    /**
     * Creates a Document.
     *
     * @param path     The Uris of the parent directories.
     * @param uri      The document's Uri.
     * @param name     The document's display name.
     * @param mimetype The mimetype of the document.
     */
    AndroidFileDocument(Collection<Uri> path, Uri uri, String name, String mimetype) {
        // No native file backs a document, so the superclass gets null. The caller's collection is
        // copied, so later changes to it do not reach this document.
        super(null, name, mimetype);
        this.path.addAll(path);
        this.path.add(uri);
    }

    /**
     * Creates a Document.
     *
     * @param path The Uris of the parent directories, ending with the document's own Uri.
     */
    AndroidFileDocument(Collection<Uri> path, String name, String mimetype) {
        // Used when the caller already holds the full chain, as the Parcel creator and getParent
        // do. The collection must not be empty, or getUri fails with an index of -1.
        super(null, name, mimetype);
        this.path.addAll(path);
    }

    @Override
    public boolean canCreate(Context context) {
        // Creating here needs write access on the parent directory. getParent may query the
        // provider when the path has one entry, and a null parent gives false.
        AndroidFile parent = getParent(context);
        return parent != null && parent.canWrite(context);
    }

    @Override
    public boolean canDelete(Context context) {
        // Deletion and renaming share the write check, which also accepts documents flagged as
        // deletable.
        return canWrite(context);
    }

    @Override
    public boolean canRead(Context context) {
        return canRead(context, getUri());
    }

    @Override
    public boolean canRename(Context context) {
        return canWrite(context);
    }

    @Override
    public boolean canWrite(Context context) {
        return canWrite(context, getUri());
    }

    @Override
    public AndroidFile createChild(Context context, String displayName, String type) {
        Uri uri = createFile(context, getUri(), displayName, type);
        // The new child's path is this document's path plus the Uri the provider returned; a null
        // Uri means createFile failed.
        return uri == null ? null : new AndroidFileDocument(this.path, uri, displayName, type);
    }

    @Override
    public AndroidFile createDirectory(Context context, String displayName) {
        Uri uri = createFile(context, getUri(), displayName, Document.MIME_TYPE_DIR);
        return uri == null ? null : new AndroidFileDocument(this.path, uri, displayName, Document.MIME_TYPE_DIR);
    }

    @Override
    public boolean delete(Context context) {
        // Any exception, including a provider that does not support deletion, is reported as
        // false.
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), getUri());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists(Context context) {
        return exists(context, getUri());
    }

    @Override
    public AndroidFile findChildByName(Context context, final String name) {
        // Lists all children through listFiles with a filter that keeps only exact, case-sensitive
        // name matches. The fresh DefaultCancelStatus is not shared with any caller.
        FileListing listing = listFiles(context, new FileFilter2() {
            @Override
            public boolean matches(boolean showHidden, String name1, String mimetype,
                                   boolean isDirectory) {
                return name1.equals(name);
            }
        }, new DefaultCancelStatus());
        // Zero matches and duplicate names both give null; only a single match is returned.
        if (listing.getFileMetadata().size() == 1) {
            return listing.getFileMetadata().keySet().iterator().next();
        }
        return null;
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        try {
            // A null stream from the resolver becomes FileNotFoundException, and runtime failures
            // such as SecurityException are rethrown through toIOException.
            InputStream is = context.getContentResolver().openInputStream(getUri());
            if (is == null) {
                throw new FileNotFoundException(getName());
            }
            return is;
        } catch (RuntimeException e) {
            throw AndroidFile.toIOException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OutputStream getOutputStream(Context context) throws IOException {
        try {
            // As in getInputStream, a null stream and runtime failures both surface as exceptions
            // rather than a null result.
            OutputStream os = context.getContentResolver().openOutputStream(getUri());
            if (os == null) {
                throw new IOException("Cannot write " + getName());
            }
            return os;
        } catch (RuntimeException e) {
            throw AndroidFile.toIOException(e);
        }
    }

    @Override
    public AndroidFile getParent(Context context) {
        // When the path holds only this document, the parent id is asked of the provider through
        // findParent; no answer gives null.
        if (path.size() <= 1) {
            String parent = findParent(context, getUri());
            return parent == null ? null : AndroidFileDocument
                    .create(context, DocumentsContract.buildDocumentUriUsingTree(getUri(), parent));
        }
        // Otherwise the parent is the path minus its last entry. For example, [root, dir, doc]
        // gives [root, dir] named after dir's display name. The subList is a view, but the
        // constructor copies it, and the parent is assumed to be a directory without a query.
        List<Uri> path = this.path.subList(0, this.path.size() - 1);
        String name = getName(context, path.get(path.size() - 1));
        return new AndroidFileDocument(path, name, Document.MIME_TYPE_DIR);
    }

    @Override
    public String getPathString(Context context) {
        // Each ancestor name costs one provider query, while the last segment uses the stored
        // name. With ancestors named Docs and Games, this gives "Docs/Games/" plus this document's
        // name.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < path.size() - 1; i++) {
            builder.append(getName(context, path.get(i)));
            builder.append("/");
        }
        builder.append(name);
        return builder.toString();
    }

    @Override
    public Uri getUri() {
        // The document's own Uri is the last path entry.
        return path.get(path.size() - 1);
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimetype);
    }

    @Override
    public boolean isFile() {
        // A missing mimetype makes the document neither a file nor a directory.
        return !isDirectory() && (mimetype != null);
    }

    @Override
    public boolean isNativeFile() {
        return false;
    }

    @Override
    public boolean isReadOnly(Context context) {
        return false;
    }

    @Override
    protected FileListing listFilesStatic(Context context, FileFilter2 filter,
                                          ListingCallback callback, CancelStatus status) {
        // A cancel on status is forwarded to the provider query through the CancellationSignal.
        // The listener is removed in the outer finally so status does not keep it after the
        // listing ends.
        final Uri uri = getUri();
        ContentResolver resolver = context.getContentResolver();
        final CancellationSignal signal = new CancellationSignal();
        CancelListener cl = new CancelListener() {
            @Override
            public void cancelled() {
                signal.cancel();
            }
        };
        if (status != null) {
            status.addCancelListener(cl);
        }

        try {
            // A null cursor skips the loop and gives an empty, complete listing.
            Cursor cursor = childQuery(resolver, signal);
            while (cursor != null) {
                // The observer wakes this thread when the provider reports that the cursor's data
                // changed, so a listing that is still loading can be queried again.
                final Object lock = new Object();
                ContentObserver observer = new ContentObserver(null) {
                    public void onChange(boolean selfChange) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                };
                try {
                    // onChange also locks on lock, so a notification cannot fire between the
                    // loading check and the wait. It is delivered only once wait releases the
                    // lock.
                    synchronized (lock) {
                        cursor.registerContentObserver(observer);
                        Bundle extras = cursor.getExtras();
                        // A cursor with no extras, or with EXTRA_LOADING unset, already holds the
                        // complete child list.
                        boolean done = extras == null || !extras.getBoolean(DocumentsContract.EXTRA_LOADING);
                        if (done) {
                            Map<AndroidFile, FileMetadata> list = new LinkedHashMap<>();
                            // Columns are read by index in childQuery's projection order: 0 is the
                            // id, 1 the display name, 2 the MIME type and 3 the last-modified
                            // time.
                            while (cursor.moveToNext()) {
                                if (status != null) {
                                    // Checked once per row so that a cancel is noticed during a
                                    // long listing.
                                    status.checkCancel();
                                }
                                String name = cursor.getString(1);
                                String mimetype = cursor.getString(2);
                                boolean isDir = Document.MIME_TYPE_DIR.equals(mimetype);
                                // The filter is always told the entry is not hidden, and a null
                                // filter keeps every row.
                                if (filter == null || filter.matches(false, name, mimetype, isDir)) {
                                    // The child Uri is built from this document's Uri and the
                                    // row's id, and its metadata holds the last-modified time.
                                    list.put(createChild(uri, cursor.getString(0), name, mimetype),
                                            new FileMetadata(cursor.getLong(3)));
                                }
                            }
                            cursor.close();
                            if (done) {
                                return new FileListing(list, true);
                            } else {
                                callback.onListed(new FileListing(list, false));
                            }
                        }
                        // Reached only while the provider is loading. It waits up to 2000 ms for
                        // onChange, after which the cursor is closed and the children are queried
                        // again.
                        lock.wait(2000);
                    }
                } catch (InterruptedException | SecurityException | IllegalArgumentException ex) {
                    // Interruption and provider access errors end the listing with null rather
                    // than a partial result.
                    return null;
                } finally {
                    // Runs on every exit from the block, including the return of a finished
                    // listing.
                    cursor.unregisterContentObserver(observer);
                    cursor.close();
                }
                // The provider was still loading: query again after a change or the timeout.
                cursor = childQuery(resolver, signal);
            }
        } finally {
            if (status != null) {
                status.removeCancelListener(cl);
            }
        }
        return new FileListing(new LinkedHashMap<AndroidFile, FileMetadata>(), true);
    }

    @Override
    public Uri renameTo(Context context, String newName) {
        try {
            // Returns the Uri the provider assigns after the rename, which may differ from the
            // current one. A missing document gives null, and this wrapper keeps its old path.
            return DocumentsContract.renameDocument(context.getContentResolver(), getUri(), newName);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Document[" + getUri() + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The path list is written first, then name and mimetype; CREATOR reads them back in the
        // same order.
        dest.writeList(path);
        dest.writeString(name);
        dest.writeString(mimetype);
    }
    /**
     * Readable means the caller holds a read grant on the Uri and the provider reports a non-empty
     * MIME type for it.
     */
    private static boolean canRead(Context context, Uri uri) {
        // Ignore if grant doesn't allow read
        if (context.checkCallingOrSelfUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Ignore documents without MIME types
        String mimeType = getRawType(context, uri);
        if (android.text.TextUtils.isEmpty(mimeType)) {
            return false;
        }

        return true;
    }

    /**
     * Writable means a write grant exists, a MIME type is reported, and the flags allow deletion,
     * creation inside a directory, or writing a file. For example, a file whose flags contain
     * FLAG_SUPPORTS_DELETE returns true at the first flag test.
     */
    private static boolean canWrite(Context context, Uri uri) {
        // Ignore if grant doesn't allow write
        if (context.checkCallingOrSelfUriPermission(
                uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Ignore documents without MIME types
        String mimeType = getRawType(context, uri);
        // A failed flag query yields 0, so no flag test passes and the method ends with false.
        int flags = queryForInt(context, uri, Document.COLUMN_FLAGS, 0);
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        // Deletable documents considered writable
        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }

        if (Document.MIME_TYPE_DIR.equals(mimeType)
                && (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            // Directories that allow create considered writable
            return true;
        } else if (!TextUtils.isEmpty(mimeType)
                && (flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;  // Writable normal files considered writable
        }
        return false;
    }

    private static boolean exists(Context context, Uri uri) {
        // Existence is a one-column query on the document. A null cursor, zero rows or any
        // exception count as absent, and the exception is logged.
        ContentResolver resolver = context.getContentResolver();
        try {
            Cursor cursor = resolver.query(uri, new String[]{Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            boolean result;
            if (cursor == null) {
                result = false;
            } else {
                try {
                    result = cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }
            return result;
        } catch (Exception e) {
            Log.w("AlroMex", "Failed exists query: ", e);
            return false;
        }
    }

    private static Uri createFile(Context context, Uri parent, String displayName,
                                  String mimeType) {
        try {
            // createDocument takes the MIME type before the display name; any exception becomes
            // null.
            return DocumentsContract.createDocument(context.getContentResolver(), parent,
                    mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    private static long getFlags(Context context, Uri uri) {
        return queryForLong(context, uri, Document.COLUMN_FLAGS, 0);
    }

    private static String getName(Context context, Uri uri) {
        return queryForString(context, uri, OpenableColumns.DISPLAY_NAME, null);
    }

    private static String getRawType(Context context, Uri uri) {
        return queryForString(context, uri, Document.COLUMN_MIME_TYPE, null);
    }

    /**
     * Directories report null, so only real file types are returned.
     */
    private static String getType(Context context, Uri uri) {
        String rawType = getRawType(context, uri);
        if (Document.MIME_TYPE_DIR.equals(rawType)) {
            return null;
        } else {
            return rawType;
        }
    }

    private static boolean isDirectory(Context context, Uri uri) {
        return Document.MIME_TYPE_DIR.equals(getRawType(context, uri));
    }

    private static boolean isFile(Context context, Uri uri) {
        final String mimeType = getRawType(context, uri);
        return !Document.MIME_TYPE_DIR.equals(mimeType)
                && !TextUtils.isEmpty(mimeType);
    }

    /**
     * Uris that are not document Uris are never treated as virtual, and their flags are not
     * queried.
     */
    private static boolean isVirtual(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return false;
        }
        return (getFlags(context, uri) & FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    private static long length(Context context, Uri uri) {
        // The size is 0 when the provider gives none.
        return queryForLong(context, uri, OpenableColumns.SIZE, 0);
    }

    public static final Parcelable.Creator<AndroidFileDocument> CREATOR
            = new Parcelable.Creator<AndroidFileDocument>() {
        @Override
        public AndroidFileDocument createFromParcel(Parcel in) {
            // Uses the constructor that takes the full path, because the parcelled list already
            // ends with the document's own Uri.
            List<Uri> uriList = new ArrayList<>();
            in.readList(uriList, List.class.getClassLoader());
            String name = in.readString();
            String mimetype = in.readString();
            return new AndroidFileDocument(uriList, name, mimetype);
        }

        @Override
        public AndroidFileDocument[] newArray(int size) {
            return new AndroidFileDocument[size];
        }
    };

    private AndroidFileDocument createChild(Uri parent, String id, String name, String mimetype) {
        // Builds the child Uri inside the same tree as this document; the new wrapper's path is
        // this path plus that Uri.
        Uri child = DocumentsContract.buildDocumentUriUsingTree(parent, id);
        return new AndroidFileDocument(this.path, child, name, mimetype);
    }

    /**
     * Asks the provider for the id chain from the root to this document. On platforms without
     * findDocumentPath, the NoSuchMethodError is caught and null is returned.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String findParent(Context context, Uri uri) {
        String result = null;
        try {
            DocumentsContract.Path path = DocumentsContract.findDocumentPath(context.getContentResolver(), getUri());
            if (path != null) {
                List<String> uriPaths = path.getPath();
                // The last id is this document itself, so a list with fewer than two ids gives null;
                // otherwise the id before the last is used.
                result = uriPaths != null && uriPaths.size() >= 2 ? uriPaths.get(uriPaths.size() - 2) : null;
            }
        } catch (NoSuchMethodError | UnsupportedOperationException | SecurityException | IllegalArgumentException
                | IllegalStateException | IOException ex) {
            // The parent cannot be resolved; report none.
        }
        return result;
    }

    private Cursor childQuery(ContentResolver resolver, CancellationSignal signal) {
        // This projection order fixes the column indexes that listFilesStatic reads.
        Uri uri = getUri();
        String docId = DocumentsContract.getDocumentId(uri);
        return resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId),
                new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                        Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED}, null, null,
                null, signal);
    }

    /**
     * Builds a one-entry path. A tree Uri with two path segments names the tree root, so its tree
     * document id is used, while longer tree Uris carry their own document id. A missing display
     * name becomes "<unknown>".
     */
    static AndroidFileDocument create(Context context, Uri uri) {
        if (DocumentUriChecker.isTreeUri(uri)) {
            List<String> segments = uri.getPathSegments();
            List<Uri> path = new ArrayList<>();
            path.add(DocumentsContract.buildDocumentUriUsingTree(uri, segments.size() == 2 ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri)));
            String name = queryForString(context, path.get(0), Document.COLUMN_DISPLAY_NAME, "<unknown>");
            String mimetype = getRawType(context, path.get(0));
            return new AndroidFileDocument(path, name, mimetype);
        } else {
            List<Uri> path = new ArrayList<>();
            // Other Uris are rebuilt from their authority and document id.
            path.add(DocumentsContract.buildDocumentUri(uri.getAuthority(), DocumentsContract.getDocumentId(uri)));
            String name = queryForString(context, path.get(0), Document.COLUMN_DISPLAY_NAME, "<unknown>");
            String mimetype = getRawType(context, uri);
            return new AndroidFileDocument(path, name, mimetype);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this document's Uri and
     * its ancestors.
     */
    List<Uri> getPath() {
        return path;
    }

    public static String getDocumentName(Context context, Uri uri) {
        // The Uri's last path segment is the fallback when the provider gives no name.
        return getDocumentName(context, uri, uri.getLastPathSegment());
    }
    public static String getDocumentName(Context context, Uri uri, String def) {
        // Same two-segment rule as create: a bare tree Uri resolves to its root document.
        List<String> segments = uri.getPathSegments();
        return queryForString(context, DocumentsContract.buildDocumentUriUsingTree(uri, segments.size() == 2 ? DocumentsContract.getTreeDocumentId(uri): DocumentsContract.getDocumentId(uri)), Document.COLUMN_DISPLAY_NAME, def);
    }


    public String getDocumentId(Context context) {
        return queryForString(context, getUri(), Document.COLUMN_DOCUMENT_ID, null);
    }
    public static String getDocumentSummary(Context context, Uri uri) {
        // Returns an empty string when the provider has no summary.
        List<String> segments = uri.getPathSegments();
        return queryForString(context, DocumentsContract.buildDocumentUriUsingTree(uri, segments.size() == 2 ? DocumentsContract.getTreeDocumentId(uri): DocumentsContract.getDocumentId(uri)), Document.COLUMN_SUMMARY, "");
    }
}
