/*
 * Pages through the index's pending file rows in batches of 50, by increasing id, and checks each
 * against its document. A row is marked done and touched when its root is missing from rootStates,
 * or when its document was neither updated in this pass nor still exists. Rows under an invalid
 * root, and rows whose document is still present, are left alone. Cancellation is checked only
 * between batches.
 */
package app.search;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.sgf.util.CancelStatus;

/**
 * Removes from the index the files whose search location is no longer configured and the
 * documents that are gone. Files seen in the current pass are kept unchecked.
 */
public class IndexCleanup {

    private final Context context;
    private final SearchDao db;
    private final Map<Integer, SearchManager.RootState> rootStates;
    private final Set<Uri> updatedFiles;
    private final CancelStatus cancelStatus;

    IndexCleanup(Context context, SearchDao db, Map<Integer, SearchManager.RootState> rootStates,
                 Set<Uri> updatedFiles, CancelStatus cancelStatus) {
        this.context = context;
        this.db = db;
        this.rootStates = rootStates;
        this.updatedFiles = updatedFiles;
        this.cancelStatus = cancelStatus;
    }

    public void run() {
        // Each batch starts after the highest id seen so far, so every row is visited once even
        // though the loop skips some of them.
        long lastId = 0;
        List<SearchFile> files;
        while (!cancelStatus.isCancelled() && !(files = db.getPendingFiles(lastId, 50)).isEmpty()) {
            for (SearchFile file : files) {
                lastId = Math.max(lastId, file.id);
                SearchManager.RootState root = rootStates.get(file.root);
                // A root absent from the map falls through to the marking below without any file
                // check.
                if (root != null) {
                    // An unavailable location cannot be checked; its rows stay.
                    if (!root.isValid())
                        continue;
                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(root.getUri(), file.documentId);
                    if (updatedFiles.contains(uri) || AndroidFile.fromUri(context, uri).exists(context))
                        continue;
                }
                db.markFileDone(file.id);
                db.touchFile(file);
            }
        }
    }
}
