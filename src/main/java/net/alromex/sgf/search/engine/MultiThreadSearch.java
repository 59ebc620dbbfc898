/*
 * Runs a search by submitting several identical worker callables, built by the subclass, to a
 * fixed thread pool and then waiting until all of them finish. The workers share one game source
 * and one search result. Once all workers are done, or if waiting fails, the result is marked done
 * and the pool is shut down. The pool is cached and rebuilt when the requested size changes, when
 * it is missing, or when it has been shut down.
 */
package net.alromex.sgf.search.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.Search;
import net.alromex.sgf.search.algo.SearchTaskImpl;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.GameIdentity;

/**
 * Multi-threaded search implementation.
 */
public abstract class MultiThreadSearch<R extends GameIdentity> extends Search {
    private int threadCount;
    private ExecutorService service;

    public MultiThreadSearch(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    protected synchronized ExecutorService obtainExecutor(int poolsize) {

        // Since runSearch shuts the pool down in its finally block, the isShutdown check means
        // each new run builds a fresh pool.
        if (threadCount != poolsize || service == null || service.isShutdown()) {
            service = Executors.newFixedThreadPool(poolsize);
            threadCount = poolsize;
        }
        return service;
    }

    /**
     * Default thread count - three quarters of the available processors, counting at most 8
     * @return default number of thread
     */
    protected int defaultThreadCount() {

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        if (availableProcessors > 8) {
            availableProcessors = 8;
        }
        // Keeps three quarters of at most 8 processors, rounding the removed quarter down: 8 gives
        // 6, 4 gives 3, 3 gives 3 and 1 gives 1.
        return  availableProcessors - availableProcessors / 4;
    }

    /**
     * Submits a chunk of pending tasks and waits for the termination.
     *
     * @param cancelStatus cancel handler
     * @param gameSource source of games
     */
    protected void runSearch(CancelStatus cancelStatus, SearchGameSource<R> gameSource)
            throws  InterruptedException, ExecutionException {
        // The pool always has 8 threads; how many workers are actually submitted is decided below.
        ExecutorService eservice = obtainExecutor(8);
        try {
            List<Future<Object>> results = new ArrayList<>();
            int submittedCount = 0;
            boolean done = false;
            while (!done) {
                // The count is recomputed on each pass, but submittedCount only grows, so workers
                // are submitted on the first pass and later passes add more only if the count has
                // risen.
                int call_count = isSingleThread() ?
                        1 :
                        defaultThreadCount();
                for (; submittedCount < call_count; ++submittedCount) {
                    Callable<Object> c = createCallable(cancelStatus, gameSource);
                    results.add(eservice.submit(c));
                }
                done = true;
                // Each pass waits up to 50 ms on every unfinished worker, and the loop ends only
                // on a pass where every future was already done. If a worker threw, get raises
                // ExecutionException, which ends the wait.
                for (Future<Object> f : results) {
                    if (!f.isDone()) {
                        try {
                            f.get(50, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException e) {
                            // keep waiting
                        }
                        done = false;
                    }
                }
            }
        } finally {
            // Runs even when waiting is interrupted or a worker fails, so the result is always
            // marked done before the pool is shut down.
            getSearchResult().searchDone();
            eservice.shutdown();
        }
    }

    protected SearchTask createSearchTask() {
        return new SearchTaskImpl(getSearchPattern(), getParams());
    }

    protected abstract Callable<Object> createCallable(CancelStatus cancelStatus, SearchGameSource<R> gameSource);

    @Override
    public ResultIterator getIterator() {
        return getSearchResult().getIterator();
    }

    public synchronized SearchResult getSearchResult() {
        return searchResult;
    }

    private final SearchResult searchResult;

    public boolean isSingleThread() {
        return singleThread;
    }

    public void setSingleThread(boolean singleThread) {
        this.singleThread = singleThread;
    }

    private boolean singleThread = false;
}
