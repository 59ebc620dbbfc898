/*
 * Singleton over the search index: on first use it loads the state record, creating one if none
 * exists. refreshRoots has to run before any source or pass is built, because it rebuilds the
 * rootStates and fileIds tables they capture. createSource and runSearch use the count of added
 * roots and the current and target versions to decide whether the roots must be walked. The static
 * helpers convert between engine packed games and stored records, and loadGame parses the first
 * game of a file straight from its URI.
 */
package app.search;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.alromex.android.AlroMex;
import net.alromex.android.datastore.AvailableLocations;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.search.IndexStatusListener;
import net.alromex.android.search.SearchIndexStatus;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.engine.PackBoard;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.PackedGameInfo;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.GameIdentity;

/**
 * Coordinates the scoped game search index: the search roots registered in
 * the database, the index versions and the game sources used by a search.
 *
 * <p>A search reads the games already stored in the database through
 * {@link DbGameSource}. When roots were added or an update is pending, a
 * {@link FileSearchSource} also walks the roots and parses the SGF files found.
 */
public class SearchManager {

    private static SearchManager instance;

    /**
     * refreshRoots iterates this LiveData's current value, so the location list must already be
     * loaded when it runs.
     */
    private LiveData<StorageLocationsViewModel.AvailableLocationList> locations=
            StorageLocationsViewModel.getInstance().getLocationList();

    private SearchDao db;
    private SearchState state;
    /**
     * Maps a root id to its tree URI and validity, rebuilt by each refreshRoots; DbGameSource uses
     * it to turn a stored file back into a document URI.
     */
    private Map<Integer,RootState> rootStates;
    /**
     * Maps the tree file of each configured root to its root id, rebuilt by refreshRoots and
     * walked by FileSearchSource.
     */
    private Map<AndroidFile, Integer > fileIds;

    private IndexStatusListener listener;

    /**
     * A root's tree URI and whether its location is currently valid; equality and hashing cover
     * both fields.
     */
    static class RootState{
        private Uri uri;
        private boolean valid;

        public RootState(Uri uri, boolean valid)
        {
            this.uri=uri;
            this.valid=valid;
        }

        /**
         * Lets equals reject an object whose class overrides this, which keeps equality symmetric
         * across subclasses.
         */
        protected boolean canEqual(Object o)
        {
            return o instanceof RootState;
        }

        public Uri getUri()
        {
            return uri;
        }

        public boolean isValid()
        {
            return valid;
        }

        @Override
        public boolean equals(Object o)
        {
            if(o==this)
                return true;
            if(!(o instanceof RootState))
                return false;
            RootState other=(RootState) o;
            if(!other.canEqual(this))
                return false;
            if(isValid()!=other.isValid())
                return false;
            Uri thisUri=getUri();
            Uri otherUri=other.getUri();
            if(thisUri==null ? otherUri!=null : !thisUri.equals(otherUri))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            // Mixes validity and URI with the factor 59. For example, a valid root with a null URI
            // gives (79+59)*59+43 = 8185.
            int result=(isValid() ? 79 : 97)+59;
            Uri thisUri=getUri();
            return result*59+(thisUri==null ? 43 : thisUri.hashCode());
        }

        @Override
        public String toString()
        {
            return "ScopedSearch.RootState(uri=" + getUri() + ", valid=" + isValid() + ")";
        }
    }

    private SearchManager(){
        db = SearchDbProvider.getDatabase().getSearchDao();
        state= db.getState();
        // With no state record, one is saved with target version 1 and read back, so the in-memory
        // copy matches what was stored. Its current version stays 0, so isUpdatePending reports
        // true until a version is committed.
        if(state==null)
        {
            state=new SearchState();
            state.targetVersion=1;
            db.saveState(state);
            state=db.getState();
        }
    }

    public static SearchManager getInstance()
    {
        if(instance==null)
            instance=new SearchManager();
        return instance;
    }

    /**
     * Creates the game source for a search. It serves the games stored in the
     * database and, when roots were added or an update is pending, also the
     * games parsed by a walk of the roots.
     */
    public SearchGameSource<GameIdentity> createSource(Context context, CancelStatus cancelStatus) {
        // The same set is handed to both sources, which add the URIs they serve; hence the
        // synchronized wrapper.
        Set<Uri> updatedFiles= Collections.synchronizedSet(new HashSet<>());
        // Must run before the sources are built, since they take rootStates and fileIds as rebuilt
        // here.
        int newRoots = refreshRoots();
        DbGameSource dbSource =
                new DbGameSource(context, db, rootStates, updatedFiles, false);
        // No added roots and the versions agree, so the stored games alone serve the search.
        if (newRoots == 0 && !isUpdatePending()) {
            return dbSource;
        }
        // Otherwise a walk of the roots is added, with a visitor for the target version. The
        // stored-games source comes first in the combined list.
        FileSearchSource fileSearch =
                new FileSearchSource(db, fileIds,
                        new GameSearchVisitor(this, db, updatedFiles, nextVersion(), true),
                        cancelStatus);
        return new CombinedGameSource(Arrays.asList(dbSource, fileSearch));
    }

    /**
     * Re-reads the state so that versions written elsewhere are seen; for example, target 3 and
     * current 2 means an update is pending.
     */
    boolean isUpdatePending() {
        state = db.getState();
        return state.targetVersion != state.currentVersion;
    }

    /**
     * Clears the state, re-reads it and sets the current version to the target that the re-read
     * returned, then lets VisitStore react. The in-memory state is not refreshed after
     * setCurrentVersion, but isUpdatePending re-reads it anyway.
     */
    void commitVersion() {
        db.clearState();
        this.state = db.getState();
        db.setCurrentVersion(state.targetVersion);
        VisitStore.onCommit(db);
    }

    public void runSearch(Context context, CancelStatus cancelStatus, boolean commitVersion, boolean resultsOnly)
    {
        try {
            // The finally block sends the matching false notification even on an early return or
            // an exception.
            notifyListener(true);
            int newRoots = refreshRoots();

            Set<Uri> updatedFiles = Collections.synchronizedSet(new HashSet<>());

            // Committing comes before any work. Without a commit, there is nothing to do when no
            // roots were added, no update is pending and resultsOnly is false.
            if (commitVersion)
                commitVersion();
            else if ((newRoots == 0) && !isUpdatePending()  && !resultsOnly)
                return;

            // resultsOnly runs only the index cleanup, without walking the roots.
            if (resultsOnly)
                new IndexCleanup(context, db, rootStates, updatedFiles, cancelStatus).run();
            else {
                // A full pass walks and parses every configured root with a visitor for the target
                // version; SearchPass then drains it and runs the cleanup.
                var dbSource =
                        new FileSearchSource(db, fileIds, new GameSearchVisitor(this, db, updatedFiles, nextVersion(), false), cancelStatus);
                new SearchPass(context, db, rootStates, dbSource, updatedFiles, cancelStatus).run();
            }
        } finally {
            notifyListener(false);
        }
    }

    void notifyListener(boolean b) {
        if(listener!=null)
            listener.onStatusChanged(createStatus(b));
    }

    /**
     * Registers newly configured search locations as roots and rebuilds the
     * lookup tables of the roots that are still configured.
     *
     * @return the number of roots added
     */
    int refreshRoots() {
        // Keyed by URI string so that stored roots can be matched by their rootUri.
        Map<String, AvailableLocations> availableLocations=new HashMap<>();
        int i = 0;
        for(AvailableLocations as: locations.getValue())
        {
            if(as.isSearch())
            {
                String uriString = as.getUri().toString();
                availableLocations.put(as.getUri().toString(), as);
                SearchRoot root = db.findRoot(uriString);
                // A location not yet registered is inserted and counted; an existing root is left
                // unchanged.
                if (root == null) {
                    root = new SearchRoot(uriString);
                    db.insertRoot( root);
                    ++i;
                }
            }
        }
        Map<Integer, RootState> states=new HashMap<>();
        Map<AndroidFile, Integer > files=new HashMap<>();
        // Only stored roots whose URI is a current search location enter the tables. For example,
        // with roots A and B stored but only A configured, DbGameSource finds no RootState for B
        // and skips B's games.
        for(SearchRoot root: db.getAllRoots())
        {
            AvailableLocations al = availableLocations.get(root.rootUri);
            if(al!=null)
            {
                states.put(root.id,new RootState(Uri.parse( root.rootUri),al.isValid()));
                files.put(AndroidFile.fromUri(AlroMex.getContext(), Uri.parse(root.rootUri)), root.id);
            }
        }
        // New maps replace the old ones, so sources built earlier keep the tables they were given.
        this.rootStates=states;
        this.fileIds=files;
        return i;
    }

    /**
     * Writes the update time first, then returns the target version from the state as re-read
     * afterwards.
     */
    long nextVersion() {
        db.setLastUpdateTime(System.currentTimeMillis());
        state = db.getState();
        return state.targetVersion;
    }

    public SearchGameSource<GameIdentity> createResultSource(ResultIterator resultIterator) {
        return new ResultGameSource(db, resultIterator);
    }

    public SearchIndexStatus createStatus(boolean query) {
        // The root count comes from the database, so it includes roots that are no longer
        // configured.
        return new SearchIndexStatus(db.countRoots(), isUpdatePending(), query);
    }


    public void setListener(IndexStatusListener listener) {
        this.listener=listener;
    }

    /**
     * Copies a packed game into a stored game record.
     */
    static SearchGameRecord buildRecord(int root, PackedGame<GameIdentity> packed)
    {
        SearchGameRecord gr = new SearchGameRecord();
        gr.root = root;
        PackedGameInfo ci = packed.getInfo();
        gr.sequence = packed.getPackedSequence();
        gr.xSize = packed.getXSize();
        gr.ySize = packed.getYSize();
        if(ci!=null)
        {
            if(ci.getBlack()!=null || ci.getBlackRank()!=null)
            {
                gr.black= new PlayerInfo();
                gr.black.name=ci.getBlack();
                gr.black.rank=ci.getBlackRank();
                gr.black.rankInt=ci.getBlackRankInt();
            }
            if(ci.getWhite()!=null || ci.getWhiteRank()!=null)
            {
                gr.white= new PlayerInfo();
                gr.white.name=ci.getWhite();
                gr.white.rank=ci.getWhiteRank();
                gr.white.rankInt=ci.getWhiteRankInt();
            }
            gr.startDate = ci.getStartDate();
            gr.handicap = ci.getHandicap();
            gr.komi = ci.getKomi();
            if(ci.getResult() != null)
                gr.result= ci.getResult().getSgfString();
            gr.event = ci.getEvent();
        }
        return gr;
    }

    /**
     * Builds an engine game from a stored game record.
     */
    static PackedGame<GameIdentity> createPackedGame(ScopedGameIdentity gi, SearchGameRecord gr) {
        PackedGame<GameIdentity> game = new PackedGame(gi);
        game.setSize(gr.xSize, gr.ySize);
        game.setPackedSequence(gr.sequence);
        PackedGameInfo pgi = new PackedGameInfo();
        if(gr.black!=null)
        {
            if(gr.black.name!=null)
                pgi.setBlack(gr.black.name);
            if(gr.black.rank!=null)
                pgi.setBlackRank(gr.black.rank);
            if(gr.black.rankInt!=null)
                pgi.setBlackRankInt(gr.black.rankInt);
        }
        if(gr.white!=null)
        {
            if(gr.white.name!=null)
                pgi.setWhite(gr.white.name);
            if(gr.white.rank!=null)
                pgi.setWhiteRank(gr.white.rank);
            if(gr.white.rankInt!=null)
                pgi.setWhiteRankInt(gr.white.rankInt);
        }
        if(gr.startDate!=null)
            pgi.setStartDate(gr.startDate);
        if(gr.handicap!=null)
            pgi.setHandicap(gr.handicap);
        if(gr.komi!=null)
            pgi.setKomi(gr.komi);
        if(gr.result!=null)
            pgi.setResult(new GameResult(gr.result));
        if(gr.event!=null)
            pgi.setEvent(gr.event);
        game.setInfo(pgi);
        return game;
    }

    static PackedGame<GameIdentity> toPackedGame(SearchGameRecord rec) {
        // The identity carries no URI, so the file is known only by its id (the record's version)
        // and the game index.
        return createPackedGame(new ScopedGameIdentity(null, rec.index, rec.version ), rec);
    }

    /**
     * Packs only the first game of the file. The stream closes on return or on a read error, which
     * is passed to the caller, and gi.uri must be set before the call.
     */
    static PackedGame<GameIdentity> loadGame(ScopedGameIdentity gi, PackBoard board) throws IOException, SGFReadError {
        try(InputStream is = AlroMex.getContext().getContentResolver().openInputStream(gi.uri))
        {
            SGFFile f= new SGFFile(is);
            PackedGame<GameIdentity> g = new PackedGame<>(gi);
            g.packGame(f.getGame(0), null, board);
            return g;
        }
    }

}
