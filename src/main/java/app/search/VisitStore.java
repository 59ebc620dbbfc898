/*
 * Backs a FileQueue with the search database, so a directory walk over one root can continue after
 * a stop. push stores pending directories, pop hands them out one after another past lastId, and
 * accepts drops duplicate entries through an insert-or-ignore table. onCommit wipes the walk state
 * of every root.
 */
package app.search;

import android.content.Context;
import android.net.Uri;

import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.FileQueue;

/**
 * The directory queue of a walk over one search root, kept in the database: the directories still
 * to list (SearchDirTodo) and the entries already seen (SearchVisited). A walk that is stopped
 * resumes where it was; a finished walk clears its root's rows.
 */
public class VisitStore extends FileQueue {

    private final Context context;
    private final SearchDao db;
    private final int root;
    /**
     * Id of the last popped row, passed to getDirTodo so each pop moves past the row returned
     * before; it lives only in memory.
     */
    private long lastId;

    public VisitStore(Context context, SearchDao db, int root) {
        this.context = context;
        this.db = db;
        this.root = root;
    }

    @Override
    public void push(AndroidFile dir) {
        db.insertDirTodo(new SearchDirTodo(dir.getUri().toString(), root));
    }

    @Override
    public AndroidFile pop() {
        SearchDirTodo todo = db.getDirTodo(lastId, root);
        if (todo == null)
            return null;
        lastId = todo.id;
        return AndroidFile.fromUri(context, Uri.parse(todo.uri));
    }

    @Override
    public boolean accepts(String key) {
        // INSERT OR IGNORE: -1 when the entry was seen already.
        return db.insertVisited(new SearchVisited(key, root)) != -1;
    }

    @Override
    public void markDone(AndroidFile dir) {
        db.removeRootByUri(dir.getUri().toString());
    }

    @Override
    public void clear() {
        db.deleteRoot(root);
        db.deleteVisitedByRoot(root);
    }

    /**
     * A new index version starts every walk from its root again.
     */
    static void onCommit(SearchDao db) {
        db.clearAll();
        db.clearDirTodos();
    }
}
