/*
 * Exposes a single game held by a network service as a parentless file that is never a directory.
 * The Uri is the only state: its host and path are sent to the service's readGame call when a
 * stream is requested, and the Uri alone is carried through a Parcel. Every create, write, rename
 * and delete answers with false or null, or throws IOException.
 */
package net.alromex.android.util.FileUtil;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alromex.android.net.NetworkManager;
import net.alromex.protocols.json.search.GameReadResponse;

/**
 * Read-only file for a game fetched over the network; the Uri's host and path identify the game.
 */
public class AndroidFileHactarDb extends AndroidFile {
    public static final String SCHEMA = "hactardb";

    AndroidFileHactarDb(Uri uri) {
        this.uri = uri;
    }


    /**
     * Rebuilds the instance from the Uri written by writeToParcel.
     */
    public static final Parcelable.Creator<AndroidFileHactarDb> CREATOR = new Parcelable.Creator<AndroidFileHactarDb>() {
        @Override
        public AndroidFileHactarDb createFromParcel(Parcel in) {
            return new AndroidFileHactarDb(in);
        }

        @Override
        public AndroidFileHactarDb[] newArray(int size) {
            return new AndroidFileHactarDb[size];
        }
    };

    private Uri uri;

    @Override
    public boolean canCreate(Context context) {
        return false;
    }

    @Override
    public boolean canDelete(Context context) {
        return false;
    }

    @Override
    public boolean canRead(Context context) {
        return true;
    }

    @Override
    public boolean canRename(Context context) {
        return false;
    }

    @Override
    public boolean canWrite(Context context) {
        return false;
    }

    @Override
    public AndroidFile createChild(Context context, String displayName, String type) throws IOException {
        // Unlike createDirectory, which returns null, creating a child fails with an exception.
        throw new IOException("Cannot create network resource");
    }

    /**
     * Directories cannot be created here; returns null.
     */
    @Override
    public AndroidFile createDirectory(Context context, String displayName) {
        return null;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    public boolean exists(Context context) {
        // Existence is assumed without contacting the service; a missing game shows up only when
        // it is read.
        return true;
    }

    @Override
    public AndroidFile findChildByName(Context context, String name) {
        return null;
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        // The network layer must be ready before the service is requested. execute() runs the
        // request synchronously on the calling thread.
        NetworkManager.ensureReady();
        GameReadResponse response = NetworkManager.requireService().readGame(uri.getHost(), uri.getPath()).execute().body();
        // A null body becomes an IOException, while a response without SGF text gives a null
        // stream.
        if (response == null) {
            throw new IOException("Cannot read network resource");
        }
        String sgf = response.getSgf();
        if (sgf != null) {
            // The SGF text is encoded with the platform default charset and served from memory.
            return new ByteArrayInputStream(sgf.getBytes());
        }
        return null;

    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    /**
     * Writing is not supported; returns null.
     */
    @Override
    public OutputStream getOutputStream(Context context) {
        return null;
    }

    /**
     * There is no parent; returns null.
     */
    @Override
    public AndroidFile getParent(Context context) {
        return null;
    }

    @Override
    public String getPathForUi(Context context) {
        Uri uri = getUri();
        return uri.toString().substring(uri.getScheme().length() + 3);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isNativeFile() {
        return false;
    }

    @Override
    public boolean isReadOnly(Context context) {
        return true;
    }

    @Override
    public Uri renameTo(Context context, String name) {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Uri is parcelled; the protected Parcel constructor reads it back.
        dest.writeParcelable(uri, 0);
    }

    protected AndroidFileHactarDb(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
    }
}
