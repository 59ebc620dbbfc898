/*
 * Identifies a game by its document URI, its number in the file and its index row id. resolve
 * fills in whichever of the URI or the row id is missing by querying the search database, and
 * ScopedGame calls it when it needs the URI.
 */
package app.search;

import android.net.Uri;
import android.provider.DocumentsContract;

import net.alromex.sgf.util.GameIdentity;

/**
 * A game of an indexed document: its document URI, its number in the file and the id of its
 * SearchFile row. Either the URI or the file id may be unknown (null, 0) at first; resolve()
 * fills it in from the index.
 */
public class ScopedGameIdentity extends GameIdentity {

    /**
     * Package-private so that ScopedGame can read it and test it for null directly.
     */
    Uri uri;
    private final int index;
    private long fileId;

    public ScopedGameIdentity(Uri uri, int index, long fileId) {
        this.uri = uri;
        this.index = index;
        this.fileId = fileId;
    }

    public Uri getUri() {
        return uri;
    }

    public int getIndex() {
        return index;
    }

    public long getFileId() {
        return fileId;
    }

    public void resolve() {
        SearchDao db = SearchDbProvider.getDatabase().getSearchDao();
        // Builds the URI from the matching root's tree URI and the row's document id; if no root
        // matches, uri stays null.
        if (uri == null) {
            SearchFile file = db.getFile(fileId);
            if (file == null)
                return;
            for (SearchRoot root : db.getAllRoots())
                if (root.id == file.root)
                    uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(root.rootUri), file.documentId);
        } else if (fileId == 0 && DocumentsContract.isTreeUri(uri)) {
            // Rebuilds the tree URI of the document's root so it can be matched against the stored
            // root URIs.
            Uri tree = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(),
                    DocumentsContract.getTreeDocumentId(uri));
            SearchRoot root = db.findRoot(tree.toString());
            if (root == null)
                return;
            SearchFile file = db.findFileByDocId(root.id, DocumentsContract.getDocumentId(uri));
            if (file != null)
                fileId = file.id;
        }
    }

    @Override
    public ScopedGame getGameData() {
        return new ScopedGame(this);
    }
}
