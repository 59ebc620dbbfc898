/*
 * Adapts a java.io.File to the AndroidFile operations, so capability checks, streams, listing,
 * creation and renaming map directly onto file-system calls. The wrapped File is the only state.
 * It is fixed at construction and is carried through a Parcel as a path string. Listing applies
 * the caller's filter and cancel status inside File.listFiles and records each child's
 * last-modified time.
 */
package net.alromex.android.util.FileUtil;

import android.content.Context;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alromex.android.util.BundleUtil;
import net.alromex.sgf.util.CancelStatus;

/**
 * Wraps a native {@link File}.
 */
public class AndroidFileNative extends AndroidFile {

    AndroidFileNative(File file) {
        this.file = file;
    }


    public static final Parcelable.Creator<AndroidFileNative> CREATOR = new Parcelable.Creator<AndroidFileNative>() {
        @Override
        public AndroidFileNative createFromParcel(Parcel in) {
            return new AndroidFileNative(in);
        }

        @Override
        public AndroidFileNative[] newArray(int size) {
            return new AndroidFileNative[size];
        }
    };

    private final File file;

    @Override
    public boolean canCreate(Context context) {
        // Creating here depends on the containing directory being writable.
        return file.getParentFile().canWrite();
    }

    @Override
    public boolean canDelete(Context context) {
        // A directory is deletable when it is readable and BundleUtil approves deleting its
        // contents; a plain file defers to BundleUtil.isModifiable.
        return file.isDirectory() ? file.canRead() && BundleUtil.canDeleteContents(file) : BundleUtil.isModifiable(file);
    }

    @Override
    public boolean canRead(Context context) {
        return file.canRead();
    }

    @Override
    public boolean canRename(Context context) {
        return file.isDirectory() ? file.canWrite() : BundleUtil.isModifiable(file);
    }

    @Override
    public boolean canWrite(Context context) {
        return file.canWrite();
    }

    @Override
    public AndroidFile createChild(Context context, String displayName, String type) throws IOException {
        // The result of createNewFile is not used. Success means the child is a regular file
        // afterwards, even if it already existed, and anything else raises IOException. A parent
        // that is not a directory gives null.
        if (file.isDirectory()) {
            File child = new File(file, displayName);
            child.createNewFile();
            if (child.isFile()) {
                return new AndroidFileNative(child);
            } else {
                throw new IOException("Cannot create child");
            }
        } else {
            return null;
        }
    }

    @Override
    public AndroidFile createDirectory(Context context, String displayName) {
        // Returns a wrapper for the child path after the mkdir attempt; a parent that is not a
        // directory gives null.
        if (file.isDirectory()) {
            File childDir = new File(file, displayName);
            childDir.mkdir();
            return new AndroidFileNative(childDir);
        }
        return null;
    }

    @Override
    public boolean delete(Context context) {
        return file.delete();
    }

    @Override
    public boolean exists(Context context) {
        return file.exists();
    }

    @Override
    public AndroidFile findChildByName(Context context, String name) {
        // Builds the child wrapper from the name alone, without checking that such a child exists.
        if (file.isDirectory()) {
            return new AndroidFileNative(new File(file, name));
        } else {
            return null;
        }
    }

    @Override
    public InputStream getInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public OutputStream getOutputStream(Context context) throws FileNotFoundException {
        // FileOutputStream truncates an existing file before writing.
        return new FileOutputStream(file);
    }

    @Override
    public AndroidFile getParent(Context context) {
        return new AndroidFileNative(file.getParentFile());
    }

    @Override
    public String getPathForUi(Context context) {
        // The path part of the file Uri, that is, the wrapped file's path.
        return getUri().getPath();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isNativeFile() {
        return true;
    }

    @Override
    public boolean isReadOnly(Context context) {
        return false;
    }
    @Override
    public Long lastModified(Context context) {
        return file.lastModified();
    }

    @Override
    protected FileListing listFilesStatic(Context context, final FileFilter2 filter, ListingCallback callback, final CancelStatus status) {
        try {
            Map<AndroidFile, FileMetadata> list = new LinkedHashMap<>();
            // A file that is not a directory gives an empty, complete listing.
            if (file.isDirectory()) {
                File[] children = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File child) {
                        // Cancellation is checked once per child inside listFiles. A cancel that
                        // surfaces as OperationCanceledException is caught below and gives null.
                        if (status!=null){
                            status.checkCancel();
                        }
                        // Native entries pass no MIME type to the filter and are never marked
                        // hidden.
                        return filter == null || filter.matches(false, child.getName(), null, child.isDirectory());
                    }
                });
                // File.listFiles returns null on an I/O error, which is treated as having no
                // children.
                if (children != null) {
                    for (File f : children) {
                        list.put(new AndroidFileNative(f), new FileMetadata(f.lastModified()));
                    }
                }
            }
            return new FileListing(list, true);
        }catch (OperationCanceledException e){
            return null;
        }
    }

    @Override
    public Uri renameTo(Context context, String name) {
        // Renames within the same parent directory and returns the new file Uri, or null when the
        // rename fails. This wrapper still points at the old path.
        File renamed = new File(file.getParentFile(), name);
        if (file.renameTo(renamed)) {
            return Uri.fromFile(renamed);
        } else {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path string is parcelled; the Parcel constructor rebuilds the File from it.
        dest.writeString(file.getPath());
    }

    protected AndroidFileNative(Parcel in) {
        file = new File(in.readString());
    }

    public File getFile() {
        return file;
    }


    @Override
    public String toString() {
        return "Native file[" + file + "]";
    }
}
