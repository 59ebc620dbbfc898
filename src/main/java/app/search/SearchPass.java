package app.search;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.GameIdentity;

/**
 * Drains a game source, then runs the cleanup of the index.
 */
public class SearchPass {

    private final Context context;

    private final SearchDao db;

    private final Map<Integer, SearchManager.RootState> rootStates;

    private final SearchGameSource<GameIdentity> source;

    private final Set<Uri> updatedFiles;

    private final CancelStatus cancelStatus;

    SearchPass(Context context, SearchDao db, Map<Integer, SearchManager.RootState> rootStates,
               SearchGameSource<GameIdentity> source, Set<Uri> updatedFiles, CancelStatus cancelStatus)
    {
        this.context=context;
        this.db = db;
        this.rootStates = rootStates;
        this.source = source;
        this.updatedFiles = updatedFiles;
        this.cancelStatus = cancelStatus;
    }

    /**
     * Reads games from the source until it ends or the search is cancelled,
     * then runs the cleanup.
     */
    public void run() {
        while(source.getNextGame()!=null && !cancelStatus.isCancelled());
        // The cleanup runs whether the loop ended by exhaustion or by cancellation.
        new IndexCleanup(context, db, rootStates, updatedFiles, cancelStatus).run();
    }
}
