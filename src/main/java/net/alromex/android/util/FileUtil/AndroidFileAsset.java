/*
 * Exposes one file from the app's bundled assets as a read-only AndroidFile. The Uri given to the
 * constructor is its only state, and AndroidFile.fromUri supplies it for the "hasset" scheme.
 * Reads open that Uri through the Context's AssetManager. Every write, rename, create and delete
 * check answers false, and the mutating calls return null or false.
 */
package net.alromex.android.util.FileUtil;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only view on files in the app's assets.
 */
public class AndroidFileAsset extends AndroidFile {
	/**
	 * AndroidFile.fromUri and isExistingWritable compare this scheme case-insensitively to route
	 * Uris to this class.
	 */
	public static final String SCHEMA = "hasset";
	
	private Uri uri;

    @Override
    public boolean exists(Context context) {
        // Answered without looking at the assets, so a missing asset only shows up when
        // getInputStream throws.
        return true;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean canRead(Context context) {
        return true;
    }

    @Override
    public boolean canWrite(Context context) {
        return false;
    }

    @Override
    public boolean isNativeFile() {
        return false;
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        return context.getAssets().open(uri.getPath().substring(1));
    }

    @Override
    public OutputStream getOutputStream(Context context) {
        // Returns null instead of throwing, so callers must check the stream before writing.
        return null;
    }

    @Override
    public Uri renameTo(Context context, String newName) {
        return null;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    AndroidFileAsset(Context context, Uri from) {
        this.uri = from;
    }

    protected AndroidFileAsset(Parcel in) {
        // Reads back the single Uri written by writeToParcel, using Uri's class loader to rebuild
        // it.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public boolean isReadOnly(Context context) {
        return true;
    }

    @Override
    public AndroidFile getParent(Context context) {
        return null;
    }

    @Override
    public AndroidFile findChildByName(Context context, String name) {
        return null;
    }

    public static final Parcelable.Creator<AndroidFileAsset> CREATOR = new Parcelable.Creator<AndroidFileAsset>() {
        @Override
        public AndroidFileAsset createFromParcel(Parcel in) {
            return new AndroidFileAsset(in);
        }

        @Override
        public AndroidFileAsset[] newArray(int size) {
            return new AndroidFileAsset[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, 0);
    }

	@Override
	public boolean canCreate(Context context) {
		return false;
	}

	@Override
	public boolean canRename(Context context) {
		return false;
	}

	@Override
	public boolean canDelete(Context context) {
		return false;
	}

}
