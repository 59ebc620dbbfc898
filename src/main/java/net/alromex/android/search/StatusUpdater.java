/*
 * Posted on searchStart to show the new search's status icons on the UI thread; unlike
 * ResultsUpdater, it neither checks that the search is still current nor touches the follow-ups.
 */
package net.alromex.android.search;

import java.util.Map;

import net.alromex.android.search.service.SearchServiceClient;

class StatusUpdater implements Runnable {
    final SearchResultListener2 listener;

    StatusUpdater(SearchResultListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        SearchServiceClient searchClient = this.listener.fragment.searchService;
        if (searchClient == null) {
            return;
        }
        Map<String, Object> status = searchClient.getHandleStatus(this.listener.handle);
        this.listener.fragment.updateStatus(status);
    }
}
