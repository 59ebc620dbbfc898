/*
 * Runs one search for a query node and merges local index matches and a server search into one
 * ResultCollector. The constructor picks a sorter from the search params and registers the NET and
 * LOCAL sources that the sgf type names. doSearch starts a thread that drains matches into the
 * collector, a network thread when NET is a source, and runs the local search itself when LOCAL is
 * a source. Each source reports sourceDone to the collector, and isDone, isFailed, getStatus and
 * readResults all read the collector. SearchService cancels the task through the status returned
 * by getCancelStatus.
 */
package net.alromex.android.search.service;

import android.content.Context;
import android.util.Log;

import app.search.SearchManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alromex.android.net.ApiService;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.search.SearchNode;
import net.alromex.android.util.ApiException;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.SearchPattern;
import net.alromex.protocols.json.search.SearchResultResponse;
import net.alromex.protocols.json.search.SearchStartRequest;
import net.alromex.protocols.json.search.SearchStartResponse;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.engine.LocalSearchThread;
import net.alromex.sgf.search.engine.MultiThreadSearch;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.search.engine.SearchResult;
import net.alromex.sgf.search.engine.TextGameFilter;
import net.alromex.sgf.search.engine.TextSearchFilter;
import net.alromex.sgf.search.postproc.ResultCollector;
import net.alromex.sgf.search.postproc.ResultRowComparator;
import net.alromex.sgf.search.postproc.SearchDiffSorter;
import net.alromex.sgf.search.postproc.SearchGameSorter;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.sgf.search.postproc.SearchSorter;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;
import net.alromex.sgf.util.GameIdentity;

/**
 * A search started by one Query. Has the united collector for local and network search.
 */
public class SearchTask2 extends MultiThreadSearch<GameIdentity> implements SearchListener.SearchHandle {

    private final Context context;
    /**
     * Its text condition filters local games, and its params and condition go with the server
     * request.
     */
    private final SearchNode searchEntry;
    private final String searchId;
    /**
     * May be null; searchNet then sends no pattern and converts server rows without one.
     */
    private final SearchPatternBoard searchPattern2;
    private final SearchParams searchParams;
    private final CancelStatus cancelStatus = new DefaultCancelStatus();
    private final ResultCollector resultCollector;
    /**
     * Results of a parent search; when set before doSearch, the local search reads them instead of
     * the whole index.
     */
    private ResultIterator iterator;

    public SearchTask2(Context context, String id, SearchNode search) {
        super(new SearchResult(2000, 4000, 30000));

        this.context = context;
        this.searchEntry = search;
        this.searchId = id;
        searchPattern2 = search.getPattern();
        searchParams = search.getParams();
        setSingleThread(true);
        // Games from "file:" URIs are sorted after the others
        final Comparator<ResultRow> defaultComparator = new Comparator<ResultRow>() {
            @Override
            public int compare(ResultRow o1, ResultRow o2) {
                // For example, a row with a "file:" URI compared with one without gives 1, so the
                // file row sorts after; two rows of the same kind compare equal.
                boolean emb1 = o1.getGameinfo().getUri().startsWith("file:");
                boolean emb2 = o2.getGameinfo().getUri().startsWith("file:");
                if (emb1 != emb2) {
                    return emb1 ? 1 : -1;
                }
                return 0;
            }
        };

        SearchSorter sorter;
        // Result type 1 sorts games by the user's sorting, or by the file rule above when that
        // sorting is the default; any other type sorts by differences against the pattern.
        if (searchParams.getResultType() == 1) {
            Comparator<ResultRow> userComparator;
            if (searchParams.getSorting().isDefault()) {
                userComparator = defaultComparator;
            } else {
                userComparator = new ResultRowComparator(searchParams.getSorting());
            }

            sorter = new SearchGameSorter(userComparator);
        } else {
            sorter = new SearchDiffSorter(searchPattern2, searchParams);
        }

        resultCollector = new ResultCollector(this, sorter);
        // Each source registered here must report sourceDone before the collector is done.
        if (searchParams.getSgfType().contains("NET")) {
            resultCollector.addSource("NET");
        }
        if (searchParams.getSgfType().contains("LOCAL")) {
            resultCollector.addSource("LOCAL");
        }

        setSearchPattern(searchPattern2);
        setParams(searchParams);
    }

    @Override
    protected Callable<Object> createCallable(CancelStatus cancelStatus,
                                              SearchGameSource<GameIdentity> source) {
        LocalSearchThread<GameIdentity> searchThread =
            new LocalSearchThread<>(cancelStatus, source, createSearchTask(), getSearchResult());
        // Each source runs in a LocalSearchThread that writes into the shared search result from
        // the superclass.
        searchThread.setCheckGameMod(20);
        return searchThread;
    }

    @Override
    public void doSearch(final CancelStatus cancelStatus) {
        // Started before the search so matches are drained while the search runs.
        Thread collector = new Thread() {
                @Override
                public void run() {
                    collectLocal();
                }
        };
        collector.start();

        Thread remoteThread = null;
        if (resultCollector.isSource("NET")) {
            final Thread remote = new Thread() {
                    @Override
                    public void run() {
                        searchNet();
                    }
                };
            remote.start();
            remoteThread = remote;
        }

        if (resultCollector.isSource("LOCAL")) {
            try {
                SearchManager manager = SearchManager.getInstance();
                SearchGameSource<GameIdentity> source;
                // Without a parent iterator, the source covers the whole index.
                if (iterator == null) {
                    source = manager.createSource(context, cancelStatus);
                } else {
                    source = manager.createResultSource(iterator);
                }

                if (searchEntry.getCondition() != null) {
                    // Wrapped so only games meeting the text condition are searched.
                    source = new TextSearchFilter<>(source, new TextGameFilter<GameIdentity>(searchEntry.getCondition()));
                }

                runSearch(cancelStatus, source);
            } catch (@SuppressWarnings("deprecation") ThreadDeath te) {
                // Other exceptions are only logged, so doSearch returns normally.
                ;
            } catch (Exception e) {
                Log.d("AlroMex", "Exception on search " + e.getLocalizedMessage(), e);
            }
        }
        if (remoteThread != null) {
            try {
                // Waits in 100 ms steps and stops waiting once cancelled; the network thread may
                // then still be running.
                while (cancelStatus == null || !cancelStatus.isCancelled()) {
                    remoteThread.join(100L);
                    if (!remoteThread.isAlive()) {
                        break;
                    }
                }
            } catch (InterruptedException ie) {;}
        }
    }

    void searchNet() {
        // The server search takes two calls: the first returns a search id, the second fetches the
        // results for that id.
        try {
            NetworkManager.ensureReady();
            ApiService service = NetworkManager.requireService();

            SearchStartRequest startRequest = new SearchStartRequest();
            if (searchPattern2 != null) {
                SearchPattern pattern = new SearchPattern();
                pattern.setSearchPattern(searchPattern2);
                startRequest.setPattern(pattern);
            }
            startRequest.setParams(searchEntry.getParams());
            startRequest.setTextConditions(searchEntry.getCondition());

            SearchStartResponse startResultResponse =
                    service.startSearch(startRequest).execute().body();
            if (startResultResponse == null) {
                throw new ApiException(0, 1005);
            }

            SearchResultResponse result =
                    service.getSearchResult(startResultResponse.getSearchId()).execute().body();
            if (result == null || result.getError() != null) {
                Log.w("AlroMex", "Search error " + (result == null ? null : result.getError()));
                // A missing body or an error in the response marks the NET source done with an
                // IOException.
                resultCollector.sourceDone("NET", new IOException());
            } else {
                List<ResultRow> results = result.getResultList(searchPattern2 == null ? null : searchPattern2.getPattern());
                if (results == null) {
                    Log.w("AlroMex", "null result from net search");
                    resultCollector.sourceDone("NET", new IOException());
                } else {
                    resultCollector.addRows(results);
                    // Rows are added before the source is marked done.
                    resultCollector.sourceDone("NET", Boolean.TRUE);
                }
            }
        } catch (IOException ioe) {
            Log.d("AlroMex", "Exception in remote search " + ioe.getLocalizedMessage(), ioe);
            // Network failures also mark the source done, with the exception.
            resultCollector.sourceDone("NET", ioe);
        }
    }

    void collectLocal() {
        long timeMark = System.currentTimeMillis();
        int fileCount = 0;
        ResultIterator iterator = getIterator();
        ArrayList<SearchMatchPosition> list = new ArrayList<>();
        while (true) {
            // Waits at most 200 ms, so the time and size checks below run even when no match
            // arrives.
            if (iterator.hasNextReady(200L)) {
                SearchMatchPosition match = iterator.next();
                if (match != null) {
                    list.add(match);
                }
            }

            // Checked after each take; the last batch is flushed, then LOCAL is marked done and
            // the loop ends.
            boolean done = iterator.isTerminated();
            if (done) {
                if (list.size() > 0) {
                    resultCollector.addResults(list);
                }
                resultCollector.sourceDone("LOCAL", Boolean.TRUE);
                return;
            } else if (list.size() > 0) {
                // Flush in batches which grow with the number of results already delivered
                if (list.size() > 4000 ||
                        System.currentTimeMillis() - timeMark > 500L ||
                        list.size() > 20 + fileCount * 4) {
                    // For example, with fileCount 0 the first flush comes at 21 matches, raising
                    // fileCount to 21; the next then needs 105, unless 500 ms pass or the batch
                    // exceeds 4000.
                    fileCount += list.size();
                    resultCollector.addResults(list);
                    list.clear();
                    timeMark = System.currentTimeMillis();
                }
            }
        }
    }

    public SearchNode getSearchEntry() {
        return searchEntry;
    }

    public CancelStatus getCancelStatus() {
        return cancelStatus;
    }

    public String getSearchId() {
        return searchId;
    }

    void readResults(SearchListener collector) {
        // Passes the task's own cancel status along with the listener.
        resultCollector.readResults(cancelStatus, collector);
    }

    public boolean isDone() {
        return resultCollector.done();
    }

    public boolean isFailed() {
        return resultCollector.failed();
    }

    public Map<String, Object> getStatus() {
        return resultCollector.getStatus();
    }

    public void setIterator(ResultIterator iterator) {
        // Must be set before doSearch, which reads it when it builds the local source.
        this.iterator = iterator;
    }
}
