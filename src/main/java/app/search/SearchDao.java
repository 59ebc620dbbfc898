package app.search;

import java.util.List;

public abstract class SearchDao {

    public abstract long insertRoot(SearchRoot root);

    public abstract SearchRoot findRoot(String root);

    public abstract List<SearchRoot> getAllRoots();

    public abstract long insertFile(SearchFile file);

    public abstract void updateFile(SearchFile file);

    public abstract SearchFile findFileByDocId(int root, String documentId);

    public abstract SearchFile getFile(long version);

    public abstract long insertVisited(SearchVisited searchVisited);

    public abstract void insertDirTodo(SearchDirTodo todo);

    public abstract SearchDirTodo getDirTodo(long lastId, int root);

    public abstract void clearDirTodos();

    public abstract SearchState getState();

    /**
     * Updates the file row, then marks that same id done, so sf.id must already hold the stored
     * row's id.
     */
    public void saveFile(SearchFile sf)
    {
        updateFile(sf);
        markFileDone(sf.id);
    }

    public abstract long saveState(SearchState state);

    public abstract void markFileDone(long fileId);

    public abstract void setRootTargetVersion(int root, long target);

    public abstract void updateRootVersions(long oldVer, long newVer);

    public abstract void setCurrentVersion(long currentVersion);

    public abstract int countRoots();

    public abstract void clearState();

    public abstract List<SearchFile> getPendingFiles(long version, int batchSize);

    public abstract long insertGame(SearchGameRecord gr);

    /**
     * A file id of 0 means there is no row yet, so the file is inserted and the returned id is
     * used; otherwise the row goes through saveFile. Each game then gets that id as its version
     * and a 0-based index in list order. For example, three games of file 42 become (42,0), (42,1)
     * and (42,2). An empty list still inserts or saves the file.
     */
    public void insertGames(SearchFile file, List<SearchGameRecord> games)
    {
        long id=file.id;
        if(id==0)
            id=insertFile(file);
        else
            saveFile(file);
        int i=0;
        for(SearchGameRecord g:games) {
            g.version =id;
            g.index=i++;
            insertGame(g);
        }
    }

    public abstract List<SearchGameRecord> getGamesForFile(long version);

    public abstract int touchFile(SearchFile file);

    public abstract void setLastUpdateTime(long time);

    public abstract void removeRootByUri(String uri);

    public abstract void deleteRoot(int id);

    public abstract List<SearchGameRecord> getPendingGames(long id, int batchSize);

    public abstract void clearAll();

    public abstract void deleteVisitedByRoot(int root);

}
