/*
 * Presents rows of the app's SGF database as AndroidFile entries, each addressed by an "hdb" URI
 * built from a parent row id, a display name and optional "external" and "mimetype" query
 * parameters. Nearly every operation first loads the matching record through fileDao(), using the
 * root record when parent is null, a lookup by external URI when one is set, or a lookup by parent
 * and name otherwise. Reads return the stored bytes, refreshed first from the linked external
 * document when the record names one. Writes are buffered in memory and reach the database and any
 * external document only when the returned stream is closed.
 */
package net.alromex.android.util.FileUtil;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.sgf.GameRecord;
import app.sgf.GameStore;
import app.sgf.LevelRecord;
import lombok.SneakyThrows;
import net.alromex.android.AlroMex;
import net.alromex.android.datastore.SgfDbStoreProvider;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.util.StreamUtil;
import net.alromex.util.Tuple2;

/**
 * Location fields (parent, externalUri) are final; name and MIME type are fields that are not
 * final.
 */
public class AndroidFileDb extends AndroidFile {

    /**
     * Only getUri writes this scheme; the Uri constructor reads the path and query without
     * checking it.
     */
    public static final String SCHEMA = "hdb";

    /**
     * Null marks the root: readFile and readInfo then call the store's create methods instead of a
     * lookup, canRename returns false and getParent returns null.
     */
    private final Long parent;
    /**
     * When set, readFile and readInfo find the record by this string instead of by parent and
     * name.
     */
    private final String externalUri;
    private String displayName;
    /**
     * Exactly "vnd.android.document/directory" makes this a directory; writeToParcel stores null
     * as an empty string, which the Parcel constructor maps back to null.
     */
    private String mimetype;

    AndroidFileDb(Long parent, String externalUri, String displayName, String mimetype) {
        this.parent = parent;
        this.externalUri = externalUri;
        this.displayName = displayName;
        this.mimetype = mimetype;
    }

    AndroidFileDb(Long parent, String displayName, String mimetype) {
        this.parent = parent;
        this.externalUri = null;
        this.displayName = displayName;
        this.mimetype = mimetype;
    }

    // Create from child
    private AndroidFileDb createChildFile(long parentUid, LevelRecord child) {
        // A child with no external URI is a plain database entry, found again by parent and name.
        if (child.name == null)
            return new AndroidFileDb(parentUid, child.spec, child.state);
        // Here child.name is used as the external URI, while spec and state become display name
        // and MIME type in both branches.
        return new AndroidFileDb(parentUid, child.name, child.spec, child.state);
    }

    /**
     * Builds an unsaved record from this object's fields (parent, name, type, external URI,
     * directory flag); callers insert it themselves.
     */
    private GameRecord createDbFile() {
        GameRecord file = new GameRecord();
        file.collectionId = parent;
        file.collectionIcon = displayName;
        file.collectionDesc = mimetype;
        file.name = externalUri;
        file.visible = isDirectory();
        file.updated = System.currentTimeMillis();
        file.levelsMax = file.updated;
        return file;
    }

    /**
     * When the directory's createChild already yields a database file, its own stream and URI are
     * returned; otherwise the new external file is wrapped in an entry under the root record, so
     * the bytes pass through the database before they are written out on close.
     */
    public static Tuple2<OutputStream, Uri> createNewExtFile(Context context, Uri dirUri, String fileName,
                                                             String mimeType) throws IOException {
        AndroidFile dir = AndroidFile.fromUri(context, dirUri);
        AndroidFile file = dir.createChild(context, fileName, mimeType);

        if (file instanceof AndroidFileDb) {
            OutputStream outputStream = file.getOutputStream(context);
            return new Tuple2<>(outputStream, file.getUri());
        }

        // The wrapper's parent is the root record's row id, whatever dirUri was.
        long parentUid = getRootUid(context); // XXX: Why not use "dir" here?
        AndroidFileDb dbFile = new AndroidFileDb(parentUid, file.getUri().toString(), file.getName(), mimeType);
        Uri newFileUri = dbFile.getUri();
        OutputStream outputStream = dbFile.getOutputStream(context);
        return new Tuple2<>(outputStream, newFileUri);
    }

    /**
     * Only builds the reference under the root row id; no record is stored until createDbEntry or
     * a write creates one.
     */
    public static AndroidFileDb createExtFileRef(Context context, AndroidFile file, String fileName,
                                                 String mimeType) {
        return new AndroidFileDb(getRootUid(context), file.getUri().toString(), fileName, mimeType);
    }

    /**
     * For parent 5, name "a.sgf" and no external URI, the path segments are "5" and "a.sgf" plus a
     * mimetype query when a type is set; renameTo calls this with the new name.
     */
    private Uri getUri(String fileName) {
        Uri.Builder builder = new Uri.Builder().scheme(SCHEMA)
                .appendPath(parent != null ? Long.toString(parent) : "0")
                .appendPath(fileName);
        if (externalUri != null) {
            builder.appendQueryParameter("external", externalUri);
        }
        if (mimetype != null) {
            builder.appendQueryParameter("mimetype", mimetype);
        }
        return builder.build();
    }

    @Override
    public Uri getUri() {
        return getUri(displayName);
    }

    public static final Parcelable.Creator<AndroidFileDb> CREATOR = new Parcelable.Creator<AndroidFileDb>() {
        @Override
        public AndroidFileDb createFromParcel(Parcel in) {
            return new AndroidFileDb(in);
        }

        @Override
        public AndroidFileDb[] newArray(int size) {
            return new AndroidFileDb[size];
        }
    };

    /**
     * Finds the level record whose name equals the given file's URI string and returns null if
     * there is none; otherwise that name becomes the external URI and collectionId the parent.
     */
    public static AndroidFileDb readExtProxy(Context context, AndroidFile androidFile) {
        LevelRecord info = fileDao().findLevelByName(androidFile.getUri().toString());
        if (info == null)
            return null;
        return new AndroidFileDb(info.collectionId, info.name, info.spec, info.state);
    }

    /**
     * The root check comes first, so a null parent always reaches createGame even if externalUri
     * is set.
     */
    private GameRecord readFile() {
        GameRecord file = null;
        if (parent == null) {
            file = fileDao().createGame();
        } else if(externalUri != null) {
            file = fileDao().findGameByName(externalUri);
        } else {
            file = fileDao().findGame(parent, displayName);
        }
        return file;
    }
    /**
     * Same three-way choice as readFile, but yields the LevelRecord that the existence, listing
     * and rename methods inspect; null means no entry.
     */
    private LevelRecord readInfo() {
        if (parent == null)
            return fileDao().createLevel();
        else if (externalUri != null)
            return fileDao().findLevelByName(externalUri);
        else
            return fileDao().findLevel(parent, displayName);
    }

    /**
     * The root has no parent record; any other entry looks its parent up by row id.
     */
    private LevelRecord readParentInfo() {
        if (!isRoot())
            return AndroidFileDb.fileDao().getLevel(parent);
        return null;
    }

    @Override
    public boolean canCreate(Context context) {
        return true;
    }

    /**
     * A missing entry cannot be deleted; one with solved false can; one with solved true, the flag
     * createChild requires of a parent, only when countLevels for its row returns 0.
     */
    @Override
    public boolean canDelete(Context context) {
        LevelRecord info = readInfo();
        if (info == null)
            return false;
        if (!info.solved)
            return true;
        return AndroidFileDb.fileDao().countLevels(info.rowId) == 0;
    }

    @Override
    public boolean canRead(Context context) {
        return true;
    }

    @Override
    public boolean canRename(Context context) {
        return (parent != null);
    }

    @Override
    public boolean canWrite(Context context) {
        return true;
    }

    /**
     * Requires an existing record with solved set; the new row's parent is that record's rowId,
     * and the returned file has no external URI.
     */
    @Override
    public AndroidFile createChild(Context context, String fileName, String mimetype) throws IOException {
        Log.w("AlroMex", "createChild: on DB file");
        LevelRecord dir = readInfo();
        if (dir == null || !dir.solved)
            throw new IOException("Cannot create child here");
        GameRecord file = new GameRecord();
        file.updated = System.currentTimeMillis();
        file.collectionIcon = fileName;
        file.collectionId = dir.rowId;
        file.collectionDesc = mimetype;
        AndroidFileDb.fileDao().insert(file);
        return new AndroidFileDb(file.collectionId, file.collectionIcon, file.collectionDesc);
    }

    /**
     * Inserts a record only when readInfo finds none, so repeated calls do not add duplicates.
     */
    public void createDbEntry(Context context) {
        LevelRecord info = readInfo();
        if (info == null) {
            GameRecord file = createDbFile();
            AndroidFileDb.fileDao().insert(file);
            info = readInfo();
        }
    }

    /**
     * Returns true only when countSolvedLevels for the entry's row is non-zero; a missing entry or
     * a count of zero gives false.
     */
    @Override
    public boolean delete(Context context) {
        LevelRecord info = readInfo();
        if (info == null)
            return false;
        int levels = AndroidFileDb.fileDao().countSolvedLevels(info.rowId);
        if (levels != 0)
            return true;
        return false;
    }

    @Override
    public boolean exists(Context context) {
        LevelRecord info = readInfo();
        return info != null;
    }

    /**
     * Looks the name up under the directory record's rowId; createChildFile then picks the plain
     * or external form.
     */
    @Override
    public AndroidFile findChildByName(Context context, String fileName) {
        LevelRecord child;
        LevelRecord dir = readInfo();
        if (dir == null)
            return null;
        child = AndroidFileDb.fileDao().findLevel(dir.rowId, fileName);
        if (child == null)
            return null;
        return createChildFile(dir.rowId, child);
    }

    /**
     * Always null, so callers must go through the stream methods.
     */
    public File getFile() {
        return null;
    }

    /**
     * Only entries linked to an external document have one; it is resolved from the stored URI
     * string.
     */
    public AndroidFile getExtFile(Context context) {
        if (externalUri == null)
            return null;
        // XXX: Not good null handling!
        return AndroidFile.fromUri(context, Uri.parse(externalUri));
    }

    /**
     * SneakyThrows lets the checked exceptions below escape a method that declares none.
     */
    @SneakyThrows
    @Override
    public InputStream getInputStream(Context context) {
        GameRecord file = readFile();
        if (file == null) {
            throw new FileNotFoundException();
        }

        try {
            // A record whose visible flag is set was created as a directory by createDbFile and
            // holds no data.
            if (file.visible) {
                throw new IOException("Cannot read data from directory");
            }
            // A record with a name is linked to an external document, which is reread in full on
            // every open.
            if (file.hasName()) {
                Uri uri = Uri.parse(file.name);
                byte[] data;
                try (InputStream inputStream = new BufferedInputStream(
                        context.getContentResolver().openInputStream(uri), 8 * 1024)) {
                    data = StreamUtil.readStream(inputStream);
                }
                // Stores the bytes only when they differ from the cached copy, so an unchanged
                // document costs no database write.
                if (!Arrays.equals(data, file.sgf)) {
                    file.sgf = data;
                    fileDao().insertSgf(externalUri, file.sgf, System.currentTimeMillis());
                }
            }
            return new ByteArrayInputStream(file.sgf);
        } catch (IOException e) {
            // IOExceptions pass through unchanged, runtime errors are wrapped, and any other
            // Throwable is reported before wrapping.
            throw e;
        } catch (RuntimeException e) {
            throw toIOException(e);
        } catch (Throwable e) {
            AlroMex.reportException(e);
            throw toIOException(e);
        }
    }

    /**
     * Only the directory check happens now; the record read here is captured by the stream and
     * reused on close.
     */
    @Override
    public OutputStream getOutputStream(final Context context) throws IOException {
        final GameRecord file = readFile();
        if (file != null && file.visible) {
            throw new IOException();
        }
        // XXX: Will do only on when destination is closed
        return new ByteArrayOutputStream() {
            // Makes close idempotent, so a second close does not store or write the data again.
            boolean closed = false;
            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                super.close();
                boolean isnew = false;
                byte[] data = toByteArray();
                GameRecord fileX = file;
                if (file == null) {
                    isnew = true;
                    fileX = createDbFile();
                } else if (!fileX.collectionDesc.equals(mimetype)) {
                    throw new IOException("File type mismatch");
                }
                fileX.sgf = data;
                fileX.updated = System.currentTimeMillis();
                // New records are inserted; existing ones are updated by parent and name, or by
                // external URI when there is no parent.
                if (isnew) {
                    long uid = AndroidFileDb.fileDao().insert(fileX);
                    AndroidFileDb.fileDao().getGame(uid);
                } else if (AndroidFileDb.this.parent != null) {
                    fileDao().updateGame(parent, displayName, data, System.currentTimeMillis());
                } else if (externalUri != null) {
                    // XXX: Can not distinguish updated and played here
                    fileDao().updateGameSgf(fileX.name, displayName, data, System.currentTimeMillis());
                }
                // XXX: Here fileX could be out of date
                if (fileX.hasName()) {
                    // After the database step, the same bytes are written to the linked document;
                    // runtime errors become IOException to fit close's signature.
                    Uri uri = Uri.parse(fileX.name);
                    try (OutputStream outputStream = new BufferedOutputStream(
                            context.getContentResolver().openOutputStream(uri), 8 * 1024)) {
                        outputStream.write(fileX.sgf);
                    } catch (RuntimeException e) {
                        throw toIOException(e);
                    }
                    AndroidFileDb.fileDao().countByName(fileX.name);
                }
            }
        };
    }

    /**
     * Builds the parent from its record: collectionId as its parent, spec as its name and state as
     * its MIME type.
     */
    @Override
    public AndroidFile getParent(Context context) {
        LevelRecord info = readParentInfo();
        if (info == null)
            return null;
        return new AndroidFileDb(info.collectionId, info.spec, info.state);
    }

    /**
     * The second URI segment is the display name; a URI with fewer than two segments gives "".
     */
    @Override
    public String getPathString(Context context) {
        List<String> path = getUri().getPathSegments();
        return path.size() >= 2 ? path.get(1) : "";
    }

    private boolean isRoot() {
        return parent == null;
    }

    /**
     * Throws for anything that is not a directory; a directory without a record yields an empty
     * listing rather than an error.
     */
    @Override
    protected FileListing listFilesStatic(Context context, FileFilter2 filter, ListingCallback stage,
                                          CancelStatus cancel)
    {
        if (!isDirectory()) {
            throw new RuntimeException("Can not list normal files");
        }
        LevelRecord dir = readInfo();
        // LinkedHashMap keeps the order in which the store returned the entries.
        Map<AndroidFile, FileMetadata> files = new LinkedHashMap<>();
        if (dir != null) {
            List<LevelRecord> entries = fileDao().listLevels(dir.rowId);
            for (LevelRecord entry : entries) {
                if (cancel != null) {
                    // Cancellation is checked before each entry, so a long listing can stop
                    // partway.
                    cancel.checkCancel();
                }
                if (filter.matches(false, entry.spec, entry.state, entry.solved)) {
                    AndroidFile file = createChildFile(dir.rowId, entry);
                    // The entry's lastVisit becomes the listing's metadata for that file.
                    FileMetadata metadata = new FileMetadata(entry.lastVisit);
                    files.put(file, metadata);
                }
            }
        }
        return new FileListing(files, true);
    }

    /**
     * Renames the record by rowId and returns a URI carrying the new name; this object's
     * displayName stays unchanged, and null means no entry or no row updated.
     */
    @Override
    public Uri renameTo(Context context, String fileName) {
        LevelRecord info = readInfo();
        boolean result = false;
        if (info != null) {
            int affected = AndroidFileDb.fileDao().updateLevel(info.rowId, fileName, System.currentTimeMillis());
            result = affected > 0;
        }
        return result ? getUri(fileName) : null;
    }

    @Override
    public String toString() {
        return "DBfile[" + getUri() + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Bit 0x1 marks a parent and 0x2 an external URI; parent 7 with no external URI writes 1,
        // then 7, the name and the type, in the order the Parcel constructor reads them.
        out.writeInt((parent != null ? 0x1 : 0x0) +
                (externalUri != null ? 0x2 : 0x0));
        if (parent != null) {
            out.writeLong(parent);
        }
        if (externalUri != null) {
            out.writeString(externalUri);
        }
        out.writeString(displayName);
        out.writeString(mimetype != null ? mimetype : "");
    }

    /**
     * Uses the same createGame call that readFile makes for the root.
     */
    private static long getRootUid(Context context) {
        return fileDao().createGame().rowId;
    }

    /**
     * The root has no parent, an empty name and the directory type.
     */
    public static AndroidFileDb getRoot() {
        return new AndroidFileDb(null, "", "vnd.android.document/directory");
    }

    AndroidFileDb(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only a lone "0" segment means root; a path "0","x" gives parent 0, and "5","a.sgf" gives
        // parent 5 and name "a.sgf"; a segment that is not a number throws NumberFormatException.
        if (path.size() == 1 && path.get(0).equals("0")) {
            parent = null;
        } else {
            parent = Long.parseLong(path.get(0));
        }
        externalUri = uri.getQueryParameter("external");
        this.displayName = path.size() >= 2 ? path.get(1) : "";
        this.mimetype = uri.getQueryParameter("mimetype");
    }

    protected AndroidFileDb(Parcel in) {
        int flags = in.readInt();
        this.parent = (flags & 0x1) != 0 ? in.readLong() : null;
        this.externalUri = (flags & 0x2) != 0 ? in.readString() : null;
        this.displayName = in.readString();
        String type = in.readString();
        // Reverses writeToParcel's mapping of a null type to "".
        this.mimetype = type.length() > 0 ? type : null;
    }

    @Override
    public boolean isDirectory() {
        return (mimetype != null && mimetype.equals("vnd.android.document/directory"));
    }

    @Override
    public boolean isFile() {
        // An entry with a parent or external URI and a null MIME type counts as a file; the root
        // never does.
        return (parent != null || externalUri != null) &&
                !"vnd.android.document/directory".equals(mimetype);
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
    public String getMimetype(Context context) {
        return mimetype;
    }

    @Override
    public String getName() {
        return displayName;
    }

    /**
     * Fetches the document store from SgfDbStoreProvider on each call; every database access in
     * this class goes through it.
     */
    private static GameStore fileDao() {
        return SgfDbStoreProvider.getStore().getDocumentStore();
    }
}
