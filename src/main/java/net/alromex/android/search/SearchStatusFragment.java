/*
 * A dialog showing the search database statistics. onCreate starts an AsyncTask that fetches the
 * server's database status through NetworkManager and, when it finishes, fills a list with one row
 * per database and game type present. Without "NetBasic" access a demo header and a purchase
 * button are shown. onCreate also observes IndexStatusViewModel and writes the local index summary
 * into a label. Both asynchronous paths write into the binding that onCreateView creates. The
 * close button dismisses the dialog, and the more button opens PurchaseAct.
 */
package net.alromex.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.collect.ImmutableMap;

import app.ui.binding.SearchStatisticBinding;



import access.AccessChecker;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alromex.android.billing3.PurchaseAct;
import net.alromex.android.net.NetworkManager;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.DatabaseStatus;
import net.alromex.protocols.json.search.DatabaseStatusResponse;

public class SearchStatusFragment extends DialogFragment {

    /**
     * A new adapter is created on each successful fetch, before addTypeRow adds to it.
     */
    private StatusAdapter statusAdapter;
    private SearchStatisticBinding binding;
    private IndexStatusViewModel viewModel;
    private SearchIndexStatus indexStatus;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.search_database_status_close) {
                dismiss();
            } else if (id == R.id.search_database_status_more) {
                Intent intent = new Intent(getActivity(), PurchaseAct.class);
                startActivity(intent);
            }
        }
    };
    /**
     * The keys are the same type names that onPostExecute passes to addTypeRow.
     */
    private final Map<String, Integer> typeLabelIds = ImmutableMap.of(
            "PRO", R.string.search_include_pro,
            "AMASTRONG", R.string.search_include_ama_strong,
            "AMA", R.string.search_include_ama,
            "TSUMEGO", R.string.search_include_tsumego,
            "MISC", R.string.search_include_misc
    );

    private static class LabelHolder {
        private TextView label;
    }

    /**
     * Holds one game type's status within one database entry; getView reads only type and
     * typeStatus.
     */
    static class StatusRow {
        DatabaseStatus databaseStatus;
        String type;
        DatabaseStatus.DatabaseTypeStatus typeStatus;

        StatusRow(DatabaseStatus ds, String t, DatabaseStatus.DatabaseTypeStatus tp) {
            databaseStatus = ds;
            type = t;
            typeStatus = tp;
        }
    }

    class StatusAdapter extends ArrayAdapter<StatusRow> {

        public StatusAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelHolder labelHolder;
            View v;
            // A new row view keeps its TextView in a tag holder, so a recycled convertView skips
            // findViewById.
            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.search_statistic_row, parent, false);
                labelHolder = new LabelHolder();
                labelHolder.label = (TextView) v.findViewById(R.id.search_status_type_text);
                v.setTag(labelHolder);
            } else {
                v = convertView;
                labelHolder = (LabelHolder) v.getTag();
            }
            StatusRow row = getItem(position);
            if (row != null) {
                Integer labelId = typeLabelIds.get(row.type);
                String name = labelId > 0 ? getResources().getString(labelId) : "?";
                labelHolder.label.setText(getResources().getString(R.string.search_database_type_stat, name, row.typeStatus.getCount()));
            }
            return v;
        }
    }

    /**
     * A blocking network call run from doInBackground. It returns null when an IOException occurs,
     * and onPostExecute then shows no statistics.
     */
    DatabaseStatusResponse fetchStatus() {
        DatabaseStatusResponse rval = null;
        try {
            NetworkManager.ensureReady();
            rval = NetworkManager.requireService().getDatabaseStatus().execute().body();
        } catch (IOException e) {
            // no status is shown when it can't be fetched
        }
        return rval;
    }

    private void addTypeRow(Map.Entry<String, DatabaseStatus> status, String name) {
        // The status is looked up by type name; a type missing from this database adds no row.
        DatabaseStatus.DatabaseTypeStatus tStatus = status.getValue().getSgfStatus().get(name);
        if (tStatus != null) {
            statusAdapter.add(new StatusRow(status.getValue(), name, tStatus));
        }
    }

    private void setIndexStatus(SearchIndexStatus status) {
        this.indexStatus = status;
        updateStatusText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SearchStatusFragment that = this;
        new AsyncTask<Object, Object, DatabaseStatusResponse>() {
            @Override
            protected DatabaseStatusResponse doInBackground(Object... objects) {
                return fetchStatus();
            }

            @Override
            protected void onPostExecute(DatabaseStatusResponse response) {
                Activity activity = getActivity();
                // UI work is skipped once the fragment is being removed or its activity is gone or
                // finishing.
                if (!isRemoving() && activity != null && !activity.isFinishing()) {
                    binding.progress.setVisibility(View.GONE);
                    if (response == null) {
                        return;
                    }
                    // getLastUpdate is taken as milliseconds since the epoch and formatted in the
                    // device's date and time format.
                    Date date = new Date(response.getLastUpdate());
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
                    binding.updated.setText(dateFormat.format(date) + " " + timeFormat.format(date));
                    statusAdapter = new StatusAdapter(getActivity());
                    LinkedHashMap<String, DatabaseStatus> status = response.getStatus();
                    boolean hasPro = AccessChecker.getInstance(getContext()).hasAccess("NetBasic");
                    if (!hasPro) {
                        binding.internetHeader.setText(R.string.search_database_demo);
                        binding.statusMore.setVisibility(View.VISIBLE);
                    }
                    for (Map.Entry<String, DatabaseStatus> entry : status.entrySet()) {
                        // Users with access skip the "DB-DEMO" entry, while users without it see
                        // every entry, the demo included.
                        if (entry.getKey().equals("DB-DEMO") && hasPro) {
                            continue;
                        }
                        // The fixed call order groups rows by database, in the map's iteration
                        // order, and inside each database by PRO, AMASTRONG, AMA, TSUMEGO and
                        // MISC.
                        addTypeRow(entry, "PRO");
                        addTypeRow(entry, "AMASTRONG");
                        addTypeRow(entry, "AMA");
                        addTypeRow(entry, "TSUMEGO");
                        addTypeRow(entry, "MISC");
                    }
                    binding.list.setAdapter(statusAdapter);
                }
            }
        }.execute();
        // The ViewModel is scoped to this fragment, and the fragment is the lifecycle owner.
        // Values are therefore delivered only while it is started, after onCreateView has set
        // binding.
        viewModel = new ViewModelProvider(this).get(IndexStatusViewModel.class);
        viewModel.getStatus().observe(this, status -> that.setIndexStatus(status));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.search_database_statistics_title);
        binding = SearchStatisticBinding.inflate(inflater, container, false);
        binding.statusClose.setOnClickListener(clickListener);
        binding.statusMore.setOnClickListener(clickListener);
        return binding.getRoot();
    }

    public static SearchStatusFragment newInstance() {
        return new SearchStatusFragment();
    }

    public void updateStatusText() {
        if (indexStatus != null) {
            // Zero files shows the no-games text. A non-zero count with no update needed shows the
            // up-to-date text with the count, and otherwise the update-needed text with the count.
            if (indexStatus.getIndexedFiles() == 0) {
                binding.localLabel.setText(getResources().getString(R.string.search_update_status_nogames));
            } else if (!indexStatus.isUpdateNeeded()) {
                binding.localLabel.setText(getResources().getString(R.string.search_update_status_all, indexStatus.getIndexedFiles()));
            } else {
                binding.localLabel.setText(getResources().getString(R.string.search_update_status, indexStatus.getIndexedFiles()));
            }
        }
    }
}
