/*
 * Classifies content URIs by their path segments alone, with no call to a documents provider.
 */
package net.alromex.android.util.FileUtil;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.List;

/**
 * Tells the kinds of Storage Access Framework uris apart by their path:
 * content://authority/tree/ID and content://authority[/tree/ID]/document/ID.
 */
public class DocumentUriChecker {

    public static boolean isTreeUri(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The scheme is not checked, and a document URI inside a tree, such as tree/A/document/B,
        // also counts as a tree URI here.
        return path.size() >= 2 && "tree".equals(path.get(0));
    }

    public static boolean isDocumentUri(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return false;
        List<String> path = uri.getPathSegments();
        // Two segments match document/ID and four match tree/ID/document/ID; tree/ID alone is not
        // a document.
        return (path.size() == 2 && "document".equals(path.get(0)))
                || (path.size() == 4 && "tree".equals(path.get(0)) && "document".equals(path.get(2)));
    }

    /** @return the documents provider of the uri (its authority). */
    public static String getProviderId(Uri uri) {
        return uri.getAuthority();
    }
}
