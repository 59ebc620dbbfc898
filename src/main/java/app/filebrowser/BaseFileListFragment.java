/*
 * Base for fragments that show a file list in an AbsListView whose row layout follows a format
 * number held by the activity-scoped FileBrowserViewModel. onCreate fetches the view model and
 * onActivityCreated observes its revision. Each revision value goes through onFormatChanged to
 * storeFormatAndReload, which sets the list's columns and then calls the subclass's reloadList.
 * The list and the adapter may be set in either order, because each setter applies the other's
 * value when it is already present.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.lifecycle.ViewModelProvider;

import net.alromex.android.fileAccess.FileBrowserHolder;
import net.alromex.android.fileAccess.FileBrowserViewModel;
import net.alromex.android.util.BaseFragment;
import net.alromex.hactarLite.R;

/**
 * File list whose layout follows the format kept in the activity's view model.
 */
public abstract class BaseFileListFragment extends BaseFragment {

    protected FileBrowserViewModel viewModel;

    private AbsListView listView;
    private ListAdapter listAdapter;

    /** The list of the view: the one set by setListView, else android:id/list. */
    public AbsListView getListView() {
        // Looked up lazily because the view may not exist yet; while getView() is null and no list
        // was set, this returns null.
        if (listView == null && getView() != null) {
            setListView(getView().findViewById(android.R.id.list));
        }
        return listView;
    }

    /** Takes the list: its item clicks go to onListItemClick, its rows get the context menu. */
    public void setListView(AbsListView list) {
        listView = list;
        list.setOnItemClickListener((parent, view, position, id) -> onListItemClick(list, view, position, id));
        list.setEmptyView(((View) list.getParent()).findViewById(android.R.id.empty));
        registerForContextMenu(list);
        // An adapter that was set before the list arrived is attached here, so setListAdapter may
        // be called first.
        if (listAdapter != null) {
            list.setAdapter(listAdapter);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (getListView() != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Tied to the view lifecycle, so no format value reaches a list whose view is gone;
        // viewModel is already set by onCreate.
        viewModel.getRevision().observe(getViewLifecycleOwner(), this::onFormatChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity()).get(FileBrowserViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scope_filelist_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void storeFormatAndReload(int format) {
        FileBrowserHolder.configureColumns(getActivity(), getListView(), format);
        reloadList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only asks the view model to refresh; the layout changes only when a revision value
        // reaches onFormatChanged.
        if (item != null && item.getItemId() == R.id.filelist_change_format) {
            viewModel.refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onFormatChanged(Integer format) {
        storeFormatAndReload(format);
    }

    protected abstract void reloadList();
}
