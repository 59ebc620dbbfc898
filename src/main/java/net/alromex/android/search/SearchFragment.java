/*
 * Shows the results for a search pattern in a RecyclerView built from a ConcatAdapter: one header
 * row, with the sort spinner, the continuation color toggles and the status icons, followed by a
 * result adapter. The result adapter's kind depends on the pattern's result type. A pattern
 * arrives through setPattern or saved state; startSearch then creates the adapter and starts a
 * search through SearchServiceClient, whose listener posts results and messages to the UI thread.
 * Each result list is copied, filtered by continuation color in refreshResults and submitted to
 * the adapter. Changing the sort rebuilds the pattern, cancels the old search and restarts it. The
 * service is bound in onAttach and released in onDetach; a null service makes any pending UI post
 * do nothing.
 */
package net.alromex.android.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ConcatAdapter;

import app.ui.binding.SearchContinueBinding;
import app.ui.binding.SearchResultHeaderBinding;
import app.ui.binding.SearchResultListBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.util.BaseFragment;
import net.alromex.android.util.BundleUtil;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.postproc.SearchListener;
import net.alromex.sgf.util.CancelStatus;

public class SearchFragment extends BaseFragment {
    /**
     * The actual adapter showing results result in this view.
     */
    ResultAdapter resultAdapter;
    /**
     * The search pattern together with its search parameters.
     */
    SearchNode pattern;
    /**
     * This field is only stored, saved and restored here; getDepth is its only reader in this
     * class.
     */
    int depth;
    /**
     * This holds the latest unfiltered rows from the service; refreshResults derives the shown
     * list from it.
     */
    List<ResultRow> results;
    SearchServiceClient searchService;
    ResultCallbacks listener;
    SearchResultListBinding binding;
    /**
     * The header adapter sits at index 0 and the current result adapter at index 1; replaceAdapter
     * relies on that order.
     */
    ConcatAdapter rowAdapter;
    /**
     * The header bindings are set only when the header holder is created, so they stay null until
     * the list is first laid out; every user checks for null.
     */
    SearchContinueBinding sortBinding;
    SearchResultHeaderBinding headerBinding;
    /**
     * When selecting next move rather than game info, continuation may be limited to
     * black or white player.
     */
    int contColor = 0;

    class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The list holds one placeholder object, and the diff callback treats every item as unchanged,
     * so resubmitting never rebinds the header.
     */
    class HeaderAdapter extends ListAdapter<Object, HeaderHolder> {

        protected HeaderAdapter() {
            super(new DiffUtil.ItemCallback<Object>() {
                @Override
                public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                    return true;
                }

                @Override
                public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                    return true;
                }
            });
        }

        @Override
        public HeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SearchFragment frag = SearchFragment.this;
            // A new header holder overwrites the fragment's binding fields, so later updates go to
            // the newest header views.
            headerBinding = SearchResultHeaderBinding.inflate(frag.getLayoutInflater(), parent, false);
            sortBinding = SearchContinueBinding.bind(headerBinding.nextMoveLayout);
            sortBinding.continueBlack.setOnClickListener(tabClickListener);
            sortBinding.continueWhite.setOnClickListener(tabClickListener);
            sortBinding.continueAny.setOnClickListener(tabClickListener);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.search_sorting_keys,
                    android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            updateResultViews(null);
            headerBinding.sortingSpinner.setAdapter(adapter);
            // This restores the spinner to the pattern's sort before the listener is attached.
            if (pattern != null) {
                selectSort(pattern.getParams());
            }
            headerBinding.sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // force is false, so picking the sort the pattern already has builds an equal
                    // pattern and does not restart the search.
                    onSortChanged(false, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // This applies the stored color to the newly created toggles.
            setContinueColor(contColor);
            return new HeaderHolder(headerBinding.getRoot());
        }

        @Override
        public void onBindViewHolder(HeaderHolder holder, int position) {
        }
    }

    /**
     * Limits the shown continuations to the clicked color.
     */
    protected View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // These ids give the codes that contColor and ResultRow.containsStartColor use: 1
                // for black, 2 for white and 0 for any.
                case R.id.search_continue_black:
                    setContinueColor(1);
                    break;
                case R.id.search_continue_white:
                    setContinueColor(2);
                    break;
                case R.id.search_continue_any:
                    setContinueColor(0);
                    break;
            }
        }
    };

    /**
     * Copies the current pattern and its params and changes only the sort, through the spinner
     * index col. pattern must be non-null. onSortChanged compares the result with equals to decide
     * whether to restart.
     */
    private SearchNode buildPattern(int col) {
        SearchNode.SearchNodeBuilder builder = SearchNode.newBuilder();
        builder.fromSearchNode(pattern);
        SearchParams.Builder paramBuilder = new SearchParams.Builder();
        paramBuilder.copyFrom(pattern.getParams());
        SortSelection.applySortIndex(col, paramBuilder);

        builder.setParams(paramBuilder.build());
        return builder.build();
    }

    public interface ResultCallbacks {
        void onRowSelected(SearchFragment src, ResultRow row, int column, int boardColor);
        void onRowUpdated(SearchFragment src, int rowIndex, ResultRow newRow);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ResultCallbacks leaves listener null, so the notify
        // methods do nothing.
        if (context instanceof ResultCallbacks) {
            listener = (ResultCallbacks) context;
        }
        searchService = new SearchServiceClient(context);
        searchService.bind();
        // startSearch returns at once unless a pattern was already set, so this only starts a
        // search for a pattern set before attaching.
        startSearch();
    }

    void onSortChanged(boolean force, int col) {
        if (pattern == null) {
            return;
        }
        SearchNode pt = buildPattern(col);

        // The old search is cancelled so its results do not replace the new ones. resultAdapter is
        // cleared first because startSearch returns early while an adapter exists.
        if (force || resultAdapter == null || !pattern.equals(pt)) {
            searchService.cancelSearch(pattern);
            resultAdapter = null;
            applyPattern(pt);
            startSearch();
        }
    }

    /**
     * Forwards the selection to the host; it is dropped while detached.
     */
    void notifyRowSelected(int position, ResultRow row, int column, int boardColor) {
        if (listener == null) {
            return;
        }
        listener.onRowSelected(this, row, column, boardColor);
    }

    void notifyRowUpdated(int position, int rowIndex, ResultRow row) {
        if (listener == null) {
            return;
        }
        listener.onRowUpdated(this, rowIndex, row);
    }

    void startSearch() {
        // A non-null adapter means a search for the current pattern has already started.
        // setPattern clears it when the pattern changes, so a new search then starts.
        if (resultAdapter != null || getActivity() == null || pattern == null) {
            return;
        }
        // Result type 1 lists games in a SearchResultAdapter, and any other value uses
        // GroupCountAdapter. updateResultViews chooses the header layout with the same test.
        if (pattern.getParams().getResultType() == 1) {
            resultAdapter = new SearchResultAdapter(getActivity(), SearchFragment.this);
        } else {
            resultAdapter = new GroupCountAdapter(getActivity(), SearchFragment.this);
        }

        // This resets the header layout for the new pattern before any status is known.
        updateResultViews(null);

        // will be updated later on with results
        replaceAdapter(resultAdapter);
        // The activity is captured so that callbacks arriving after detach can still post; the
        // posted code then checks searchService and returns.
        Activity activity = getActivity();
        searchService.search(pattern, new SearchListener() {
            // searchStart stores the handle, and the handle is later passed back to the service to
            // read status icons. Callbacks that come before searchStart pass null.
            SearchHandle handle;

            @Override
            public void searchResults(CancelStatus cas, List<ResultRow> rows) {
                showResults(activity, cas, rows, handle);
            }

            @Override
            public void searchStart(SearchHandle handle) {
                this.handle = handle;
            }

            @Override
            public void searchDone() {
                // The text stays hidden when showResults has already hidden statusText after
                // non-empty rows, so the no-results message is seen only when nothing was found.
                showMessage(activity, R.string.search_nothing, handle);
            }

            @Override
            public void searchCancelled() {
                showMessage(activity, R.string.search_cancelled, handle);
            }
        });
    }

    public void setPattern(SearchNode pattern) {
        // The adapter is dropped only when a different pattern replaces an existing one. With the
        // same pattern the adapter stays, startSearch returns early and the running search
        // continues.
        if (this.pattern != null && !this.pattern.equals(pattern)) {
            resultAdapter = null;
        }
        applyPattern(pattern);
        startSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SearchResultListBinding.inflate(inflater, container, false);
        Activity activity = getActivity();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Caps the root width at the shorter screen side; for example, on a 1080×2340 screen w is
        // 1080, and any size getSize reads above that is replaced.
        int w = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        ViewGroup.LayoutParams lp = binding.getRoot().getLayoutParams();
        int pw = View.MeasureSpec.getSize(lp.width);
        if (pw > w) {
            lp.width = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        }
        rowAdapter = new ConcatAdapter();
        HeaderAdapter hdr = new HeaderAdapter();
        // A single placeholder item makes the header adapter produce exactly one row.
        hdr.submitList(Collections.singletonList(new Object()));
        rowAdapter.addAdapter(hdr);
        // When the view is recreated during a search, the existing result adapter is put back
        // behind the new header.
        if (resultAdapter != null) {
            replaceAdapter(resultAdapter);
        }
        binding.recycler.setAdapter(rowAdapter);
        binding.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Change animations are finished at once for both holders, so updated rows such as a new
        // selection swap without a cross-fade.
        binding.recycler.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                    RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo,
                    RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                if (newHolder != null) {
                    dispatchChangeFinished(newHolder, false);
                }
                if (oldHolder != null && oldHolder != newHolder) {
                    dispatchChangeFinished(oldHolder, true);
                }
                return true;
            }
        });

        setContinueColor(contColor);
        return binding.getRoot();
    }

    /**
     * Swaps the adapter at index 1 while the header stays at index 0. Before onCreateView there is
     * no rowAdapter, so nothing happens; onCreateView adds the adapter later.
     */
    void replaceAdapter(RecyclerView.Adapter adapter) {
        if (rowAdapter == null) {
            return;
        }
        List adapters = rowAdapter.getAdapters();
        if (adapters.size() > 1) {
            rowAdapter.removeAdapter((RecyclerView.Adapter) adapters.get(1));
        }
        rowAdapter.addAdapter(adapter);
    }

    public void setContinueColor(int col) {
        contColor = col;
        if (sortBinding != null) {
            // col and contColor are equal here, so the three toggles always show exactly one
            // checked.
            sortBinding.continueBlack.setChecked(col == 1);
            sortBinding.continueWhite.setChecked(contColor == 2);
            sortBinding.continueAny.setChecked(contColor == 0);
        }
        // The new color takes effect at once by refiltering the current results.
        refreshResults();
    }

    @Override
    public void onDetach() {
        // The listener is cleared first so no row callbacks reach the detaching host.
        listener = null;
        super.onDetach();
        if (searchService != null) {
            searchService.release();
            // A null service makes runnables already posted by showResults and showMessage return
            // without touching the view.
            searchService = null;
        }
    }

    protected void applyPattern(SearchNode newValue) {
        pattern = newValue;
        // This keeps the spinner in step with the new pattern, and it throws if newValue is null.
        selectSort(pattern.getParams());
    }

    void selectSort(SearchParams params) {
        if (headerBinding == null || headerBinding.sortingSpinner == null) {
            return;
        }
        // This maps the sort params to a spinner index, the inverse of
        // SortSelection.applySortIndex used in buildPattern.
        int col = SortSelection.sortIndexOf(params);
        headerBinding.sortingSpinner.setSelection(col);
    }

    void showResults(final Activity activity, final CancelStatus cas, final List<ResultRow> rows, final SearchListener.SearchHandle handle) {
        // The UI thread works on this copy, so later changes to the passed list do not reach the
        // shown results.
        final List<ResultRow> copy = new ArrayList<>(rows);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchService == null) {
                    return;
                }
                // The status text stays visible for an empty list, so searchDone's message can
                // still appear.
                if (copy.size() > 0) {
                    binding.statusText.setVisibility(View.GONE);
                }
                results = copy;
                refreshResults();
                // cas may be null, and the progress bar is then left as it was.
                if (cas != null) {
                    binding.progress.setMax(cas.getProgressMax());
                    binding.progress.setProgress(cas.getProgress());
                }

                updateResultViews(searchService.getHandleStatus(handle));
            }
        });
    }

    void updateResultViews(Map<String, Object> statusValue) {
        if (pattern == null || headerBinding == null) {
            return;
        }
        if (pattern.getParams().getResultType() == 1) {
            headerBinding.sortLayout.setVisibility(View.VISIBLE);
            headerBinding.nextMoveLayout.setVisibility(View.GONE);
        } else {
            headerBinding.nextMoveLayout.setVisibility(View.VISIBLE);
            headerBinding.sortLayout.setVisibility(View.GONE);
        }
        SearchStartFrag.updateStatusIcons(headerBinding.getRoot(), statusValue);
    }

    /**
     * Filters the results by the continuation color and submits them to the result adapter.
     */
    void refreshResults() {
        // Both are null before the first search has started and delivered rows, so there is
        // nothing to filter yet.
        if (resultAdapter == null || results == null) {
            return;
        }
        resultAdapter.setContColor(contColor);
        List<ResultRow> copy = new ArrayList<>();
        // With contColor 0 every row is kept. With 1, only rows for which containsStartColor(1) is
        // true remain, and so on.
        if (contColor == 0) {
            copy.addAll(results);
        } else {
            for (ResultRow row : results) {
                if (row.containsStartColor(contColor)) {
                    copy.add(row);
                }
            }
        }
        // A new list is submitted each time so that ListAdapter diffs it against the previous one.
        resultAdapter.submitList(copy);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pattern is stored as a nested Bundle through BundleUtil and read back the same way
        // in onViewCreated.
        outState.putParcelable("pattern", BundleUtil.toBundle(pattern));
        outState.putInt("depth", depth);
        outState.putInt("contColor", contColor);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            SearchNode np = (SearchNode) BundleUtil.fromBundle(savedInstanceState.getBundle("pattern"));
            depth = savedInstanceState.getInt("depth");
            // The color is restored before the pattern; refreshResults returns early here because
            // results are still null.
            setContinueColor(savedInstanceState.getInt("contColor"));
            // Because onAttach ran with no pattern, this call starts the restored search. The
            // spinner is synced later, when the header holder is created.
            setPattern(np);
        }
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides the progress bar and shows resId as the status text on the UI thread. It is skipped
     * once the fragment has detached.
     */
    void showMessage(final Activity activity, final int resId, final SearchListener.SearchHandle handle) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchService == null) {
                    return;
                }
                binding.progress.setVisibility(View.GONE);
                binding.statusText.setText(resId);

                updateResultViews(searchService.getHandleStatus(handle));
            }
        });
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
