/*
 * Receives a FileListing once a listing has been produced.
 */
package net.alromex.android.util.FileUtil;

public interface ListingCallback {
    void onListed(FileListing listing);
}
