package app.search;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.FileMetadata;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.search.engine.PackBoard;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.util.GameIdentity;

/**
 * Callback object passed to FileSearchSource,
 * responsible to load each new game as it is parsed.
 * Updates the root epoch and notifies the search manager of incremental updates
 * as new files are loaded.
 */
public class GameSearchVisitor implements FileSearchSource.GameParser {
    private final SearchManager store;
    private final SearchDao gameDao;
    private int callCount = 0;

    private final Set<Uri> visitedUris;
    private final long scanTime;
    private final boolean skipVisited;

    /**
     * visitedUris is kept and added to on every parse call, so repeated sightings of a URI are
     * detected across calls.
     */
    GameSearchVisitor(SearchManager store,
                             SearchDao gameDao,
                             Set<Uri> visitedUris,
                             long scanTime,
                             boolean skipVisited) {
        this.store = store;
        this.gameDao = gameDao;
        this.visitedUris = visitedUris;
        this.scanTime = scanTime;
        this.skipVisited = skipVisited;
    }

    /**
     * Unchanged files seen again with skipVisited return null. Other unchanged files reuse the
     * stored record. New, changed or record-less files are parsed and stored.
     */
    @Override
    public PackedGame<GameIdentity> parse(int root,
                                          AndroidFile folderFile,
                                          AndroidFile sgfFile,
                                          FileMetadata fileMetaData,
                                          PackBoard packBoard) {
        try {
            // Set.add returns true only when the URI was not already present, so visitedUri means
            // "first sight".
            boolean visitedUri = visitedUris.add(sgfFile.getUri());
            String documentId = DocumentsContract.getDocumentId(sgfFile.getUri());
            SearchFile searchFile = gameDao.findFileByDocId(root, documentId);
            if (searchFile != null) {
                // A different modification time falls through to a full reparse, which overwrites
                // the stored entry's fields.
                if (searchFile.lastModified == fileMetaData.getLastModified().longValue()) {
                    // Unchanged file already served in this run.
                    if (!visitedUri && skipVisited) {
                        return null;
                    }
                    // Check if we have any game records. If we don't then it needs to be processed.
                    List<SearchGameRecord> gamesForFile = gameDao.getGamesForFile(searchFile.id);
                    if (gamesForFile.size() > 0) {
                        // The file was already scanned; reuse its stored game record.
                        ScopedGameIdentity location = new ScopedGameIdentity(sgfFile.getUri(), 0, searchFile.id);
                        // Offset 0 and the first record match what recordResult writes: one record
                        // per file.
                        return SearchManager.createPackedGame(location, gamesForFile.get(0));
                    }
                }
            }
            // Parse the file and store the result.
            PackedGame<GameIdentity> packedGame = SearchManager.loadGame(
                    new ScopedGameIdentity(sgfFile.getUri(), 0, 0),
                    packBoard);
            // The found SearchFile, if any, is passed on so it is reused instead of a new one
            // being created.
            recordResult(root, documentId, fileMetaData, packedGame, searchFile);
            return packedGame;
        } catch (SGFReadError | IOException e) {
            return null;
        }
    }

    @Override
    public void startFile(int root) {

    }

    @Override
    public void endFile(int root) {
        // Stamps the root with this scan's time and sends an incremental (true) update.
        gameDao.setRootTargetVersion(root, scanTime);
        store.notifyListener(true);
    }

    @Override
    public void finish(boolean epochScanned) {
        // Root versions advance only when the whole epoch was scanned; listeners are told with
        // false either way.
        if (epochScanned) {
            // Advance the last epoch.
            gameDao.updateRootVersions(scanTime, System.currentTimeMillis());
        }
        store.notifyListener(false);
    }

    void recordResult(int root, String uriId,
                             FileMetadata fileMetaData,
                             PackedGame<GameIdentity> packedGames,
                             SearchFile searchFile) {

        // Throttles updates: post-increment makes calls 1, 11, 21 and so on notify, starting with
        // the very first.
        if (callCount++ % 10 == 0) {
            store.notifyListener(true);
        }
        if (searchFile == null) {
            searchFile = new SearchFile();
        }
        searchFile.root = root;
        searchFile.documentId = uriId;
        // Stored so the next scan can compare it and skip unchanged files.
        searchFile.lastModified = fileMetaData.getLastModified();
        SearchGameRecord SearchGameRecord = SearchManager.buildRecord(root, packedGames);
        gameDao.insertGames(searchFile, Collections.singletonList(SearchGameRecord));
    }


}
