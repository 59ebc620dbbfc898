/*
 * Forwards one search's callbacks to the fragment by posting a StatusUpdater on start and a
 * ResultsUpdater for each batch of results onto the UI thread, and drops them once the fragment
 * has no activity.
 */
package net.alromex.android.search;

import android.app.Activity;

import java.util.List;

import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.sgf.util.CancelStatus;

/**
 * Passes search status and results of one search to the fragment
 * on the UI thread.
 */
class SearchResultListener2 implements SearchListener {
    /**
     * Set by searchStart before its StatusUpdater is posted; both updaters pass it to the client
     * to look up the search's status.
     */
    SearchListener.SearchHandle handle;
    final SearchStartFrag fragment;
    /**
     * The spec this listener was created for; ResultsUpdater compares it by reference with the
     * fragment's lastSearch.
     */
    final SearchNode search;

    @Override
    public void searchResults(CancelStatus cancelStatus, List<ResultRow> list) {
        Activity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new ResultsUpdater(this, list));
    }

    @Override
    public void searchStart(SearchListener.SearchHandle handle) {
        Activity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        this.handle = handle;
        activity.runOnUiThread(new StatusUpdater(this));
    }

    SearchResultListener2(SearchStartFrag fragment, SearchNode search) {
        this.fragment = fragment;
        this.search = search;
    }

    @Override
    public void searchDone() {
    }

    @Override
    public void searchCancelled() {
    }
}
