/*
 * Represents a remote file addressed by a URI and read over HTTP or HTTPS with OkHttp. Every
 * capability check reports a readable, existing, read-only plain file. Write, rename, delete and
 * navigation calls return false or null. getInputStream downloads the whole response body into
 * memory before returning, and parceling carries only the URI.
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
import java.net.URL;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AndroidFileNet extends AndroidFile {
    private Uri uri;
    /**
     * One client is shared by all instances, so connections are pooled. It follows redirects,
     * including those between http and https, and its connection specs accept both TLS and
     * cleartext, so plain http URIs can also be fetched.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
        .build();

    AndroidFileNet(Uri uri) {
        this.uri = uri;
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
    public boolean canRename(Context context) {
        return false;
    }

    @Override
    public boolean canCreate(Context context) {
        return false;
    }

    @Override
    public boolean canDelete(Context context) {
        return false;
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
    public boolean exists(Context context) {
        return true;
    }

    @Override
    public String getName() {
        // This is the last path segment of the URI, and Uri returns null when the path has no
        // segments.
        return uri.getLastPathSegment();
    }

    @Override
    public AndroidFile getParent(Context context) {
        return null;
    }

    @Override
    public AndroidFile findChildByName(Context context, String name) {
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
    public InputStream getInputStream(Context context) throws IOException {
        // The URI is converted to java.net.URL, and a scheme that URL does not support fails here
        // with MalformedURLException, which is an IOException.
        URL url = new URL(uri.toString());
        var httpReq = new Request.Builder().url(url).build();

        // Try-with-resources closes the response, so the body is read fully into a byte array
        // first. The returned stream therefore stays usable after the connection is released.
        try (var httpResponse = client.newCall(httpReq).execute()) {
            if (!httpResponse.isSuccessful()) {
                // Any unsuccessful response becomes an IOException carrying the status code and
                // the URL.
                throw new IOException("HTTP " + httpResponse.code() + " for " + url);
            }
            return new ByteArrayInputStream(httpResponse.body().bytes());
        }
    }

    @Override
    public OutputStream getOutputStream(Context context) {
        return null;
    }

    @Override
    public String getPathForUi(Context context) {
        return getUri().toString();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isReadOnly(Context context) {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the URI is written, and the Parcel constructor reads it back in the same order.
        dest.writeParcelable(this.uri, 0);
    }

    protected AndroidFileNet(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<AndroidFileNet> CREATOR = new Parcelable.Creator<AndroidFileNet>() {
        public AndroidFileNet createFromParcel(Parcel source) {
            return new AndroidFileNet(source);
        }

        public AndroidFileNet[] newArray(int size) {
            return new AndroidFileNet[size];
        }
    };
}
