/*
 * Shows the problems of one tsumego collection as a file list and reports the tapped problem by
 * collection and name. loadSet bumps loadCounter and starts a background task that builds one
 * FileEntry per problem name. The task stops early, and drops its result, once a newer loadSet has
 * changed the counter. The adapter it installs marks solved problems with a check icon.
 */
package net.alromex.android.fileAccess.lists;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.filebrowser.BaseFileListFragment;
import app.problems.TsumegoCollection;
import app.problems.TsumegoProblem;
import binding.TsumegoListBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.alromex.android.fileAccess.FileBrowserAdapter;
import net.alromex.android.fileAccess.FileBrowserHolder;
import net.alromex.android.fileAccess.FileEntry;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;

public class TsumegoListFrag extends BaseFileListFragment {

    private OnTsumegoSelectedListener listener;
    private TsumegoListBinding binding;
    private TsumegoCollection selectedSet;
    private FileBrowserAdapter adapter;
    /**
     * Load generation counter: each loadSet takes a new id, and a task whose id no longer matches
     * knows it was superseded.
     */
    private AtomicInteger loadCounter = new AtomicInteger(0);

    /**
     * Builds the entry list off the main thread and installs the adapter afterwards, only if its
     * load is still the current one.
     */
    class LoadTsumegoListTask extends BackgroundTask<Void,List<FileEntry>> {

        final TsumegoListFrag fragment;
        final int loadId;
        final TsumegoCollection set;

        LoadTsumegoListTask (TsumegoListFrag fragment, int loadId, TsumegoCollection set) {
            this.fragment = fragment;
            this.loadId = loadId;
            this.set = set;
        }

        @Override
        protected List<FileEntry> doInBackground(Void param) {
            List<FileEntry> entries = new ArrayList<>();
            // Reads names from the fragment's current set and checks the id before each entry, so
            // a superseded load stops after at most one more entry.
            for (String name: fragment.selectedSet.getProblemNames()) {
                if (loadId != fragment.loadCounter.get()) {
                    return null;
                }
                entries.add(new FileEntry(name, AndroidFile.fromUri(fragment.getActivity(),
                        fragment.selectedSet.getUri(name))));
            }
            return entries;
        }

        @Override
        protected void onPostExecute(List<FileEntry> files) {
            // A null list means the load was superseded while running. The id is checked again
            // because a newer loadSet may have started after the background work finished.
            if (!fragment.isActive() || files == null || loadId != fragment.loadCounter.get())
                return;
            // The row layout follows the current list type, as FileBrowserHolder picks it.
            fragment.adapter = new SolvedMarkAdapter(this, fragment.getActivity(), files, FileBrowserHolder.defaultLayout());
            fragment.setListAdapter(fragment.adapter);
        }

        class SolvedMarkAdapter extends FileBrowserAdapter {

            final LoadTsumegoListTask task;

            SolvedMarkAdapter(LoadTsumegoListTask task, Activity activity, List<FileEntry> files, int viewId) {
                super(activity, files, viewId);
                this.task = task;
            }

            @Override
            protected void bindExtras(int position, View view, FileBrowserHolder holder) {
                // The status icon is hidden first because row views are recycled, and an unsolved
                // row must not keep an earlier row's check.
                holder.rowStatus.setVisibility(View.GONE);
                // The key comes from the task's set at this row position, then is looked up in the
                // fragment's current set.
                String name = task.set.keyAt(position);
                if (name != null) {
                    TsumegoProblem p = task.fragment.selectedSet.getProblem(name);
                    // Any solved count above zero shows the check mark.
                    if (p != null && p.getSolved() > 0) {
                        holder.rowStatus.setVisibility(View.VISIBLE);
                        holder.rowStatus.setImageResource(R.drawable.btn_check_ok);
                    }
                }
            }
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The adapter is null until the first load has finished, so earlier clicks are ignored.
        if (listener != null && adapter != null) {
            FileEntry entry = adapter.getItem(position);
            listener.onSelected(selectedSet, entry.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        binding = TsumegoListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void loadSet(TsumegoCollection set) {
        selectedSet = set;
        // The id is taken before any checks, so even a null set invalidates pending loads. For
        // example, loading A takes id 1 and loading B takes id 2, and A's task then sees 2 and
        // returns null.
        int loadId = loadCounter.incrementAndGet();

        // The title is cleared first, so it stays empty when the set is null or getActivity() returns null.
        if (binding.titleText != null) {
            binding.titleText.setText("");
        }
        if (getActivity() != null && selectedSet != null) {
            binding.titleText.setText(selectedSet.getTitle());
            TaskRunner.execute(new LoadTsumegoListTask(this, loadId, set));
        }
    }

    @Override
    protected void reloadList() {
        // Reloading runs the same set again under a new id, which drops any load still running.
        loadSet(selectedSet);
    }

    public void setListener(OnTsumegoSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnTsumegoSelectedListener {
        void onSelected(TsumegoCollection set, String key);
    }
}
