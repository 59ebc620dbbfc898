/*
 * Lists recently opened games from the content provider's games table and opens a tapped entry
 * through the FileActionListener. reloadList starts loader 1 and installs a new adapter that has
 * no cursor yet. The CursorLoader callbacks then swap the query results into that adapter. There
 * is no directory navigation: getCurrentPath returns null and openDirectory does nothing.
 */
package net.alromex.android.fileAccess.lists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.filebrowser.BaseFileListFragment;
import app.filebrowser.FileBrowserCallbacks;
import app.ui.binding.RecentGamesListBinding;

import net.alromex.android.content.SgfContract;
import net.alromex.android.fileAccess.FileActionListener;
import net.alromex.android.fileAccess.RecentGamesAdapter;
import net.alromex.android.util.FileUtil.AndroidFile;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class RecentGamesFrag extends BaseFileListFragment
                            implements LoaderManager.LoaderCallbacks<Cursor>, FileBrowserCallbacks {
    private RecentGamesAdapter adapter;
    private FileActionListener listener;


    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The adapter maps the row position to the stored game URI; with no listener the click is
        // ignored.
        Uri uri = adapter.getUriAt(position);
        if (listener != null) {
            listener.onFileOpen(AndroidFile.fromUri(getActivity(), uri), true);
        }
    }

    RecentGamesListBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle data) {
        binding = RecentGamesListBinding.inflate(inflater, group, false);
        return binding.getRoot();
    }

    @Override
    public void reloadList() {
        FragmentActivity activity = getActivity();
        // When getActivity() returns null, nothing is loaded.
        if (activity == null)
            return;
        // initLoader reuses loader 1 if it already exists, so reloading does not start a second
        // query.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        // The adapter starts without a cursor and is filled when onLoadFinished delivers one.
        setListAdapter(adapter = new RecentGamesAdapter(activity, null));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries every row of the games table with the contract's projection, no selection and
        // the provider's default order.
        return new CursorLoader(getActivity(), SgfContract.GamesContract.CONTENT_URI,
                SgfContract.GamesContract.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is null until reloadList has created it, so results arriving before then are
        // dropped.
        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Swapping in null releases the cursor the loader is about to close.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public AndroidFile getCurrentPath() {
        return null;
    }

    @Override
    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void openDirectory(AndroidFile dir) {
    }
}
