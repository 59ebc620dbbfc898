/*
 * Runs on the UI thread after a batch of results arrives, refreshing the fragment's status
 * indicators and follow-up labels for the search its listener belongs to.
 */
package net.alromex.android.search;

import java.util.List;
import java.util.Map;

import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.sgf.search.ResultRow;

class ResultsUpdater implements Runnable {
    final SearchResultListener2 listener;
    final List results;

    ResultsUpdater(SearchResultListener2 listener, List results) {
        this.listener = listener;
        this.results = results;
    }

    @Override
    public void run() {
        SearchStartFrag f = this.listener.fragment;
        SearchServiceClient searchClient = f.searchService;
        // The client is nulled in onDestroyView, so null here means the view is gone and nothing
        // may be touched.
        if (searchClient == null) {
            return;
        }
        // results of an older search are ignored
        if (this.listener.search != f.lastSearch) {
            return;
        }
        Map<String, Object> status = searchClient.getHandleStatus(this.listener.handle);
        if (status == null) {
            return;
        }
        this.listener.fragment.updateStatus(status);
        // Only the first row supplies follow-up counts; an empty batch leaves the current labels
        // unchanged.
        if (this.results.size() > 0) {
            ResultRow resultRow = (ResultRow) this.results.get(0);
            this.listener.fragment.applyFollowUp(resultRow);
        }
    }
}
