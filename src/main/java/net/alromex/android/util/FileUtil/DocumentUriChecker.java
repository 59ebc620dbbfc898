package net.alromex.android.util.FileUtil;

import android.net.Uri;

import java.util.List;

/**
 * Tells document and tree Uris of the Storage Access Framework apart by their path
 * ("document/ID", "tree/ID" or "tree/ID/document/ID"), without asking a provider.
 */
public class DocumentUriChecker {

    public static boolean isTreeUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    public static boolean isDocumentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2) {
            return "document".equals(segments.get(0));
        }
        return segments.size() == 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2));
    }

    /** The authority of the document provider that serves the Uri. */
    public static String getProviderId(Uri uri) {
        return uri.getAuthority();
    }
}
