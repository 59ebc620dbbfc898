/*
 * A retained fragment, so the one SearchServiceClient built from the application context survives
 * configuration changes until the fragment is destroyed.
 */
package net.alromex.android.search;

import androidx.fragment.app.Fragment;

import net.alromex.android.AlroMex;
import net.alromex.android.search.service.SearchServiceClient;

/**
 * Binds the search service when constructed and releases it in onDestroy.
 */
public class SearchFragment2 extends Fragment {
	protected SearchServiceClient searchService;

	public SearchFragment2() {
		setRetainInstance(true);
		searchService = new SearchServiceClient(AlroMex.getContext());
		searchService.bind();
	}

	@Override
	public void onDestroy() {
		searchService.release();
		// Dropped after release so no reference to the released client remains.
		searchService = null;
		super.onDestroy();
	}
}
