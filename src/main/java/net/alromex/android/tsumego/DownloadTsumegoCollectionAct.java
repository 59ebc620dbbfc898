/*
 * Shows the server's tsumego catalog as a list and, on a tap, downloads the chosen collection and
 * saves it to the content provider. The catalog is fetched off the UI thread when the activity is
 * created, and its entries fill both the catalog list and the adapter in the same order. A tap
 * starts a second background task that fetches the collection, saves or updates it, and replaces
 * its problems. A wait dialog stays up while that task runs. On success the activity finishes with
 * the saved collection's URI as its result; any failure shows a toast and keeps the activity open.
 */
package net.alromex.android.tsumego;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.problems.ProviderProblemSet;
import app.problems.TsumegoCollection;

import java.util.ArrayList;
import java.util.List;

import net.alromex.android.content.SgfContract;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.tsumego.TsumegoCatalogResponse;
import net.alromex.protocols.json.tsumego.TsumegoCollectionInfo;
import net.alromex.protocols.json.tsumego.TsumegoDownloadResponse;

/**
 * Lists the server's tsumego collections (/api1/tsumego/collections); a tap downloads one
 * (/api1/tsumego/collection/{id}), stores it as a provider collection with its problems and
 * returns its content URI as the result data.
 */
public class DownloadTsumegoCollectionAct extends BaseActivity {

    /** Source of collections that come from the server (deletable, as category 100). */
    static final int SOURCE_DOWNLOAD = 2;

    /**
     * Filled in the same order as the adapter's rows, so a list position indexes both; a tap
     * before the catalog arrives has no row to hit.
     */
    private final List<TsumegoCollectionInfo> catalog = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tsumego_download_title);
        ListView list = new ListView(this);
        // Each row shows the title and the description on two lines of one simple text item.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> download(catalog.get(position)));
        setContentView(list);
        TaskRunner.execute(new BackgroundTask<Void, TsumegoCatalogResponse>() {
            @Override
            protected TsumegoCatalogResponse doInBackground(Void param) throws Exception {
                // Runs on a worker thread; a null body is not an exception here but is turned into
                // the error toast in onPostExecute.
                return NetworkManager.getService().getTsumegoCollections().execute().body();
            }

            @Override
            protected void onPostExecute(TsumegoCatalogResponse result) {
                if (result == null || result.getTsumegoCatalog() == null) {
                    // Reuses the task's error handler, with no exception, so that an empty
                    // response and a network failure look the same to the user.
                    onError(null);
                    return;
                }
                for (TsumegoCollectionInfo info : result.getTsumegoCatalog()) {
                    catalog.add(info);
                    adapter.add(info.getTitle() + "\n" + info.getDesc());
                }
            }

            @Override
            protected void onError(Exception e) {
                Toast.makeText(DownloadTsumegoCollectionAct.this, R.string.tsumego_download_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void download(final TsumegoCollectionInfo info) {
        // The dialog is dismissed only by onPostExecute or onError of the task below, so both
        // paths must call dismissWaitDialog.
        showWaitDialog(R.string.dialog_cancel, R.string.tsumego_download_title, R.string.tsumego_download_message);
        // The collection id goes to doInBackground as its parameter.
        TaskRunner.execute(info.getId(), new BackgroundTask<String, Uri>() {
            @Override
            protected Uri doInBackground(String id) throws Exception {
                TsumegoDownloadResponse r = NetworkManager.getService().downloadTsumegoCollection(id).execute().body();
                if (r == null || r.getCollection() == null) {
                    // Throwing here sends the task to onError, which dismisses the dialog and
                    // shows the toast.
                    throw new java.io.IOException("no collection " + id);
                }
                // A collection downloaded before is updated in place.
                Uri found = BundleUtil.findUri(DownloadTsumegoCollectionAct.this,
                        SgfContract.TsumegoCollectionsContract.CONTENT_URI, "server_id=?", new String[]{id});
                // found is the row of an earlier download with the same server id, or null, so a
                // second download of the same collection reuses that row.
                Uri uri = ProviderProblemSet.saveCollection(DownloadTsumegoCollectionAct.this, r.getCollection(),
                        SOURCE_DOWNLOAD, found);
                // With no problem list in the response, the saved collection keeps whatever
                // problems it already had.
                if (r.getTsumegos() != null) {
                    TsumegoCollection.get(DownloadTsumegoCollectionAct.this, uri)
                            .replaceProblems(DownloadTsumegoCollectionAct.this, r.getTsumegos());
                }
                return uri;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                dismissWaitDialog();
                // The caller reads the collection's content URI from the result intent's data.
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }

            @Override
            protected void onError(Exception e) {
                dismissWaitDialog();
                Toast.makeText(DownloadTsumegoCollectionAct.this, R.string.tsumego_download_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
