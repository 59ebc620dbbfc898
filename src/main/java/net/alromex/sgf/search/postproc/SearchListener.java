/*
 * Callbacks for one search: its start with an opaque handle, batches of result rows with a cancel
 * status, completion and cancellation.
 */
package net.alromex.sgf.search.postproc;

import java.util.List;

import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.util.CancelStatus;

public interface SearchListener {
	public interface SearchHandle {		
	}
    void searchStart(SearchHandle handle);
    void searchResults(CancelStatus s,List<ResultRow> d);
    void searchDone();
    void searchCancelled();
}
