package app.search;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.GameIdentity;

/**
 * Serves already indexed games from the database to the search engine.
 */
public class DbGameSource implements SearchGameSource<GameIdentity> {
    private final SearchDao db;
    private final Map<Integer, SearchManager.RootState> rootStates;
    private int size;

    private final Context context;
    private final Set<Uri> updatedFiles;
    /**
     * The number of records read per database query.
     */
    private int batchSize=20;
    private List<SearchGameRecord> pendingFiles;
    private AtomicInteger readCount=new AtomicInteger(0);
    private AtomicBoolean stopped=new AtomicBoolean();

    private final boolean scopedOnly;
    /**
     * @param context Android context
     * @param db      database that stores the indexed games
     * @param rootStates lookup table translating root id to SAF URI
     * @param updatedFiles collects the URIs of the files served
     */
    DbGameSource(Context context, SearchDao db, Map<Integer, SearchManager.RootState> rootStates,
                 Set<Uri> updatedFiles, boolean scopedOnly) {
        this.context=context;
        this.db=db;
        this.rootStates = rootStates;
        this.updatedFiles = updatedFiles;
        this.scopedOnly=scopedOnly;
        // size reports the number of roots, not the number of games.
        size= db.countRoots();
        loadPendingFiles();
    }

    /**
     * Field initializers run before the constructor body, so this is 0 when the constructor loads
     * the first batch. Each later batch starts after the highest id read.
     */
    private long lastId=0L;

    @Override
    public PackedGame<GameIdentity> getNextGame() {
        while(!stopped.get()) {
            if (pendingFiles == null || pendingFiles.size() == 0) {
                loadPendingFiles();
                // An empty batch after a reload stops the source for good. Every later call
                // returns null.
                if (pendingFiles == null || pendingFiles.size() == 0) {
                    stop();
                }
                if(stopped.get())
                    return null;
            }
            SearchGameRecord r = pendingFiles.remove(0);
            // max keeps the batch position from moving back.
            lastId = Math.max(lastId, r.id);
            // Resolve the root id of the file back to a SAF URI.
            SearchFile file = db.getFile(r.version);
            // Records whose file row is missing, or whose root is absent or invalid, are skipped
            // but still advance lastId.
            if (file != null) {
                SearchManager.RootState al = rootStates.get(file.root);
                if(al != null && al.isValid()) {
                    // The document URI is built from the root's tree URI and the file's
                    // documentId.
                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(al.getUri(), file.documentId);
                    if (updatedFiles != null)
                        updatedFiles.add(uri);
                    PackedGame<GameIdentity> game = SearchManager.createPackedGame(new ScopedGameIdentity(uri, r.index, r.version), r);
                    this.readCount.incrementAndGet();
                    return game;
                }
            }
        }
        return null;
    }

    /**
     * Loads the next batch of stored games after the last one read.
     */
    private void loadPendingFiles() {
        pendingFiles= db.getPendingGames(lastId, batchSize);
    }

    @Override
    public int getReadGameCount() {
        return readCount.intValue();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void stop() {
        stopped.set(true);
    }
}
