/*
 * Shows one tsumego collection's details and saves them, or creates a new collection from an SGF
 * location and imports the SGF files found there. onCreate finds the collection row, either from
 * the content URI or by searching for a row whose state_dir equals the SGF URI. It fills the form
 * and the shared collectionInfo from that row. The save button copies the form back into
 * collectionInfo and runs SaveCollectionTask, which stores the collection and, only when no
 * content URI was known, lists and imports the .sgf files. Both URIs survive recreation through
 * the saved instance state.
 */
package net.alromex.android.tsumego;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.problems.ProviderProblemSet;
import app.problems.TsumegoCollection;

import databinding.TsumegoCollectionInfoBinding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.alromex.android.content.SgfContract;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.FileListing;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.tsumego.TsumegoCollectionInfo;
import net.alromex.protocols.json.tsumego.TsumegoInfo;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.util.DefaultCancelStatus;

/**
 * Holds the collection being edited across the UI thread and the background save. contentUri is
 * null until a matching collection row is found; sgfUri is the import location passed in the
 * intent extras.
 */
public class TsumegoCollectionInfoAct extends BaseActivity {
    private TsumegoCollectionInfoBinding binding;
    private Uri contentUri;
    private TsumegoCollectionInfo collectionInfo = new TsumegoCollectionInfo();

    String sgfUri = null;

    /**
     * Carries one save job into the background task; the task overwrites contentUri with the URI
     * returned by the provider.
     */
    static class SaveRequest {
        Uri contentUri;
        Uri sgfUri;
        TsumegoCollectionInfo info;

        SaveRequest(Uri contentUri, Uri sgfUri, TsumegoCollectionInfo info) {
            this.contentUri = contentUri;
            this.sgfUri = sgfUri;
            this.info = info;
        }
    }

    /**
     * Copies the current form state into collectionInfo before the task starts, so the background
     * thread reads values taken on the UI thread. The wait dialog shown here is dismissed in
     * onPostExecute.
     */
    private void startSave() {
        AsyncTask<TsumegoCollectionInfoAct.SaveRequest, Integer, Exception>
            saveCollectionTask = new SaveCollectionTask();

        String uriStr = contentUri != null ? contentUri.toString() : null;

        collectionInfo.setTitle(binding.titleEdit.getText().toString());
        collectionInfo.setDesc(binding.descEdit.getText().toString());
        collectionInfo.setRandomColor(binding.randomColorBox.isChecked());
        collectionInfo.setRandomColorTextEdit(binding.randomColorTextBox.isChecked());
        collectionInfo.setRandomRotation(binding.randomRotationBox.isChecked());

        showWaitDialog(R.string.dialog_cancel, R.string.tsumego_info_storing_title, R.string.tsumego_info_storing_message);
        saveCollectionTask.execute(new SaveRequest(uriStr != null ? Uri.parse(uriStr) : null, sgfUri != null ?
            Uri.parse(sgfUri) : null, collectionInfo));
    }

    /**
     * Runs the save off the UI thread and returns the IOException that stopped it, or null when it
     * completed or had nothing to import.
     */
    class SaveCollectionTask extends AsyncTask<SaveRequest, Integer, Exception> {
        @Override
        protected Exception doInBackground(SaveRequest... p) {
            SaveRequest r = p[0];
            publishProgress(0, 1);
            // A missing content URI means no existing collection was found, so this save creates
            // one and imports the files; an existing collection only has its info updated.
            boolean importSgf = r.contentUri == null;

            // Stores the activity's collectionInfo with source code 3, the same code onCreate
            // treats as a file-backed collection. The URI it returns is used for the problem
            // import below.
            r.contentUri = ProviderProblemSet.saveCollection(TsumegoCollectionInfoAct.this, collectionInfo,
                3, r.contentUri);

            Exception error = null;
            List<AndroidFile> files = null;

            try {
                if (importSgf) {
                    // Keeps only files that are not hidden and whose lower-cased name ends in
                    // ".sgf", so "A.SGF" matches but ".hidden.sgf" does not.
                    FileListing fl = AndroidFile.fromUri(getApplicationContext(), r.sgfUri)
                        .listFiles(getApplicationContext(),
                            (isDirectory, fileName, path, fileIsHidden) ->
                                !fileIsHidden && fileName.toLowerCase().endsWith(".sgf"),
                            new DefaultCancelStatus());

                    // nothing to import
                    if (fl == null || fl.getFileMetadata().isEmpty()) {
                        publishProgress(1, 1);
                        return null;
                    }

                    files = fl.getFiles();
                }

                TsumegoCollection coll = TsumegoCollection.get(TsumegoCollectionInfoAct.this, r.contentUri);
                if (importSgf) {
                    // Progress is counted out of the file count plus one. With three files the
                    // total is 4.
                    publishProgress(1, files.size() + 1);
                } else {
                    publishProgress(1, 1);
                    return null;
                }

                // Each file is parsed and stored on its own, so one unreadable or malformed SGF is
                // logged and skipped without stopping the rest. Only IOExceptions thrown outside
                // this per-file block end the import with an error.
                for (int i = 0; i < files.size(); i++) {
                    AndroidFile file = files.get(i);

                    TsumegoInfo tinfo = new TsumegoInfo();

                    tinfo.setName(file.getName());
                    // The file name serves as both display name and problem id.
                    tinfo.setId(file.getName());
                    SGFFile sgfFile = new SGFFile();

                    try (InputStream in = file.getInputStream(TsumegoCollectionInfoAct.this.getApplication())) {
                        sgfFile.readFile(in);
                        // The problem keeps the SGF text re-written by SGFFile, not the raw file
                        // bytes.
                        tinfo.setSgf(sgfFile.write());
                        coll.replaceProblems(TsumegoCollectionInfoAct.this, Arrays.asList(new TsumegoInfo[]{tinfo}));
                    } catch (SGFReadError err) {
                        Log.w("AlroMex", "cannot parse tsumego " + file);
                    } catch (IOException ex) {
                        Log.w("AlroMex", "cannot read tsumego " + file);
                    }
                    publishProgress(i + 1, files.size() + 1);
                }
            } catch (IOException ex) {
                error = ex;
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            dismissWaitDialog();
            if (!isFinishing() && error == null) {
                finish();
            }
        }
    }

    /**
     * With no saved state, the content URI comes from the intent data and the SGF location from
     * the extras. On recreation both come from the keys written in onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TsumegoCollectionInfoBinding.inflate(getLayoutInflater());
        View sview = binding.getRoot();

        setContentView(sview);

        if (savedInstanceState != null) {
            // Restore activity from saved instance state
            String uriString = savedInstanceState.getString("net.alromex.a.tsumego.contentUri");
            if (uriString != null)
                contentUri = Uri.parse(uriString);
            sgfUri = savedInstanceState.getString("net.alromex.android.tsumego.info.SgfUri");
        } else {
            // Check calling intent
            final Intent intent = getIntent();
            final Bundle extras = intent.getExtras();
            contentUri = intent.getData();
            if (extras != null) {
                sgfUri = extras.getString("net.alromex.android.tsumego.info.SgfUri");
            }
        }
        Cursor c = null;
        try {
            if (contentUri != null) {
                c = this.getContentResolver().query(contentUri,
                    SgfContract.TsumegoCollectionsContract.PROJECTION, null, null, null
                );
            } else {
                // A collection that is not yet stored gets category 100, which a matching row
                // found below replaces.
                collectionInfo.setCategory(100);

                if (sgfUri != null) {
                    Uri uri = Uri.parse(sgfUri);
                    // Builds a display form from the SGF URI's authority, host and path for the
                    // label only; the lookup below still uses the raw sgfUri string.
                    Uri uri2 = new Uri.Builder().authority(uri.getAuthority())
                        .opaquePart(uri.getHost())
                        .appendEncodedPath(uri.getPath())
                        .build();
                    binding.sgfUriView.setText(uri2.toString());

                    AndroidFile file =
                        AndroidFile.fromUri(getApplicationContext(), uri);
                    // Proposes the SGF location's name as the title of a new collection.
                    binding.titleEdit.setText(file.getName());

                    // try to search with sgf uri
                    c = this.getContentResolver().query(SgfContract.TsumegoCollectionsContract.CONTENT_URI,
                        SgfContract.TsumegoCollectionsContract.PROJECTION,
                        "state_dir=? and collection_source=?",
                        new String[]{sgfUri, Integer.toString(3)},
                        null);
                }
            }
            // Reads the first matching row by column position, so these indexes must follow the
            // order of TsumegoCollectionsContract.PROJECTION. Finding a row sets contentUri, which
            // makes a later save update this collection instead of importing again.
            if (c != null && c.moveToNext()) {
                contentUri = ContentUris.withAppendedId(SgfContract.TsumegoCollectionsContract.CONTENT_URI,
                    c.getLong(0));

                binding.sgfUriView.setText(c.getString(7));
                String title = c.getString(3);
                binding.titleEdit.setText(title);
                binding.titleText.setText(title);
                title = c.getString(4);
                binding.descEdit.setText(title);
                binding.descText.setText(title);
                binding.categoryText.setText(c.getString(5));
                binding.randomRotationBox.setChecked(c.getInt(12) != 0);
                binding.randomColorBox.setChecked(c.getInt(13) != 0);
                binding.randomColorTextBox.setChecked(c.getInt(14) != 0);

                collectionInfo.setInternalId(c.getInt(2));
                collectionInfo.setCategory(c.getInt(6));

                // Title and description can be edited only for collections whose source is 3;
                // other collections show them as read-only text. The SGF path is shown only for
                // such a collection and only when it is non-empty.
                boolean fileSource = c.getInt(1) == 3;
                boolean showExportPath = binding.sgfUriView.getText().length() > 0 && fileSource;
                binding.sgfUriLabel.setVisibility(showExportPath ? View.VISIBLE : View.GONE);
                binding.sgfUriView.setVisibility(showExportPath ? View.VISIBLE : View.GONE);

                binding.titleEdit.setEnabled(fileSource);
                binding.titleEdit.setVisibility(fileSource ? View.VISIBLE : View.GONE);
                binding.titleText.setVisibility(fileSource ? View.GONE : View.VISIBLE);
                binding.descEdit.setVisibility(fileSource ? View.VISIBLE : View.GONE);
                binding.descText.setVisibility(fileSource ? View.GONE : View.VISIBLE);
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Uses the same two keys that onCreate reads, so they must stay in step.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (contentUri != null)
            state.putString("net.alromex.a.tsumego.contentUri", contentUri.toString());
        if (sgfUri != null)
            state.putString("net.alromex.android.tsumego.info.SgfUri", sgfUri);
    }

    public void cancel(View v) {
        finish();
    }

    public void saveCollection(View v) {
        startSave();
    }

}
