/*
 * Gathers results from several sources into one shared sorter and streams them to a listener. Each
 * source is registered with addSource, feeds batches through addResults or addRows, and reports
 * through sourceDone. Meanwhile readResults hands the sorted list to the listener, then waits for
 * a new batch or a finished source. The result list's own monitor guards sorting and reading,
 * while lock guards the version, the counts and the wait.
 */
package net.alromex.sgf.search.postproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.util.CancelStatus;

public class ResultCollector {
    private final Object lock = new Object();
    private final SearchListener.SearchHandle searchHandle;
    /**
     * A null value marks a source that is still running, Boolean.TRUE marks a success, and any
     * other status counts as a failure.
     */
    private final Map<String, Object> statusMap = Collections.synchronizedMap( new HashMap<>() );
    private final Map<String, Object> statusView = Collections.unmodifiableMap( statusMap );
    private final SearchSorter sorter;
    private int finishedCount;
    private int failedCount= 0;
    private int resultVersion = 0;

    public ResultCollector( SearchListener.SearchHandle searchHandle, SearchSorter sorter ) {
        this.searchHandle = searchHandle;
        this.sorter = sorter;
    }

    /**
     * Returns -1 once all sources are done and nothing has arrived since version. Otherwise, if
     * nothing is new, it waits once and returns the current version, which may still equal version
     * after a wake from sourceDone. Example: with version 3 and all sources done, resultVersion 3
     * gives -1 but resultVersion 5 gives 5, so one last report follows.
     */
    private int awaitChange( int version ) {
        synchronized ( lock ) {
            if ( done() ) {
                int currentVersion = resultVersion;
                return version == currentVersion ? -1 : currentVersion;
            }
            else {
                if ( resultVersion == version ) {
                    try {
                        lock.wait();
                    } catch ( InterruptedException ignored ) {
                    }
                }
                return resultVersion;
            }
        }
    }

    public void addResults( ArrayList<SearchMatchPosition> result ) {
        if ( result.isEmpty() ) return;
        synchronized ( sorter.getResult() ) {
            sorter.addResults( result );
        }
        synchronized ( lock ) {
            ++resultVersion;
            lock.notifyAll();
        }
    }

    public void addRows( List<ResultRow> rows ) {
        if ( rows.isEmpty() ) return;
        synchronized ( sorter.getResult() ) {
            sorter.mergeResults( rows );
        }
        synchronized ( lock ) {
            ++resultVersion;
            lock.notifyAll();
        }
    }

    public void readResults( CancelStatus cancelStatus, SearchListener listener ) {
        try {
            listener.searchStart( searchHandle );
            int ver = 0;
            while ( true ) {
                if ( cancelStatus.isCancelled() ) break;
                synchronized ( sorter.getResult() ) {
                    listener.searchResults( cancelStatus, sorter.getResult() );
                }
                ver = awaitChange( ver );
                if ( ver < 0 ) break;
            }
        }
        finally {
            // The listener always gets exactly one of cancelled or done, even when a callback
            // throws.
            if ( cancelStatus.isCancelled() ) {
                listener.searchCancelled();
            }
            else {
                listener.searchDone();
            }
        }
    }

    public void sourceDone( String key, Object status ) {
        if ( status == null ) return;
        synchronized ( lock ) {
            // A source counts as finished only on its first non-null status, so repeated reports
            // do not count twice.
            if ( statusMap.get( key ) == null ) {
                ++finishedCount;
            }
            statusMap.put( key, status );
            int fc = 0;
            for ( Object o : statusMap.values() ) {
                if ( o != null && o != Boolean.TRUE ) ++fc;
            }
            failedCount = fc;
            lock.notifyAll();
        }
    }

    public void addSource( String source ) {
        statusMap.put( source, null );
    }

    /**
     * With no registered sources this is already true.
     */
    public boolean done() {
        return finishedCount >= statusMap.size();
    }

    public boolean failed() {
        return failedCount != 0;
    }

    public List<ResultRow> getResult() {
        return sorter.getResult();
    }

    public Map<String,Object> getStatus() {
        return statusView;
    }

    public boolean isSource( String source ) {
        return statusMap.containsKey( source );
    }

}
