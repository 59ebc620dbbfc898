/*
 * Keeps one SGF file, the game selected in it and a DiagramCursor on that game, and moves them
 * through loading, saving and restoring. Loads run as a LoadTask whose result lands in
 * onLoadFinished. That method either installs the file into the cursor or shows an error dialog,
 * and then tells the FileLoadListener. Saves run on TaskRunner, either as SaveGameTask (in place
 * or into a pending new file) or as SaveAsTask after the file browser started by launchSaveAs
 * returns through browseLauncher. fileRequest is the shared record of where the file came from:
 * the save tasks replace it on success, and onSaveInstanceState and onCreate write and read it,
 * with the cursor path and a gzipped copy of the game, so the view can be rebuilt.
 */
package app.diagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.sgf.SgfFiles;
import net.alromex.android.board.TsumegoAct;
import net.alromex.android.fileAccess.FileBrowser;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.fileAccess.SgfFileLoadTask;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.sgfflow.FlowAct;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.GameIOConfig;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.util.Tuple2;

/**
 * Fragment holding a loaded SGF file and a cursor on it.
 * Handles loading, saving and the common board menu items.
 */
public class BoardFragment extends Fragment {
    /**
     * Position within the selected game; every load, restore and game switch goes through it, and
     * getCurrentGame reads the game from it.
     */
    protected DiagramCursor cursor = new DiagramCursor();
    /**
     * Set by onLoadFinished from whether the load produced a file, and by restoring the internal
     * copy in onCreate; canSave refuses when it is false.
     */
    protected boolean hasGame;
    protected SGFFile sgfFile;
    protected FileLoadListener listener;
    /**
     * Source of the current file (URI, game, node or path, read-only and auto flags, pending
     * create name); while it is null, saving is refused.
     */
    protected FileLoadInfo fileRequest;
    /**
     * Only read from saved state and written back to it; a restored request with a path carries it
     * as maxNodes, which canSave treats as a partial read when above zero.
     */
    protected int cursorNodes;
    /**
     * Running load, cleared in onLoadFinished; startLoad and onDestroy cancel it through
     * cancelLoad.
     */
    protected LoadTask loadTask;
    /**
     * Starts the file browser for Save As; it is registered in onCreate, and its OK result goes to
     * onSaveAsResult.
     */
    ActivityResultLauncher<Intent> browseLauncher;

    public BoardFragment() {
        // A retained instance keeps its fields, such as sgfFile and cursor, when the activity is
        // recreated for a configuration change.
        setRetainInstance(true);
    }

    /**
     * Callbacks to the hosting screen. onLoaded follows each finished load that reaches a live
     * activity, with a null request for failed intent loads. onLoadError is called by the save
     * tasks, with the exception on failure and with null after success.
     */
    public interface FileLoadListener {

        public void onLoaded(FileLoadInfo request);
        public void onLoadError(FileLoadInfo request, Exception error);
    }

    /**
     * Load whose result, parse error and auto-navigate flag, all held by SgfFileLoadTask, are
     * handed to onLoadFinished on completion.
     */
    public class LoadTask extends SgfFileLoadTask {
        LoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(SGFFile sgf) {
            onLoadFinished(request, sgf, loadError, autoNavigate);
        }
    }

    /**
     * Base for writing a file in the background: the SGFFile given to TaskRunner.execute arrives
     * in doInBackground, and request is the target the subclass writes to.
     */
    public abstract class GameTask extends BackgroundTask<SGFFile, Void> {

        protected FileLoadInfo request;

        GameTask(Context context, FileLoadInfo request) {
            super(context);
            this.request = request;
        }

        /**
         * Failures thrown from doInBackground are reported here together with the target request.
         */
        @Override
        protected void onError(Exception error) {
            if (listener != null) {
                listener.onLoadError(request, error);
            }
        }

        /**
         * After a successful write, the written request becomes fileRequest so later plain saves
         * go to that target. The modified flag is also cleared, so saveGame skips until the next
         * edit.
         */
        @Override
        protected void onPostExecute(Void val) {
            fileRequest = request;
            cursor.getGame().getSGFFile().setModified(false);
            cursor.setMarkMode(true);
            if (listener != null) {
                listener.onLoadError(request, null);
            }
        }
    }

    /**
     * Writes the whole file to a new document under the chosen location with the SGF MIME type,
     * then points request at the URI actually created.
     */
    public class SaveAsTask extends GameTask {
        final Uri uri;
        final String fileName;

        SaveAsTask(Context context, FileLoadInfo request, Uri uri, String fileName) {
            super(context, request);
            this.uri = uri;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(SGFFile sgf) throws IOException {
            Tuple2<OutputStream, Uri> fwrite = AndroidFile.createFromUri(context, uri, fileName, "application/x-go-sgf");
            OutputStream os = fwrite.getA();
            try {
                sgf.write(os, new GameIOConfig());
            } finally {
                os.flush();
                os.close();
            }
            // createFromUri returns both the stream and the URI of the created document; resetting
            // to that URI makes the search-service notice below and the later fileRequest refer to
            // the created document.
            request.resetWithUri(fwrite.getB());
            SearchServiceClient.onFileChanged(AndroidFile.fromUri(context, request.getUri()));
            return null;
        }

    }

    /**
     * Saves to the target in request. If it still carries a create name, its URI is taken as the
     * parent location and a new file is made there; otherwise the existing document is
     * overwritten.
     */
    public class SaveGameTask extends GameTask {
        final Context appContext;

        @Override
        protected Void doInBackground(SGFFile sgf) throws IOException {
            if (request.getCreateWithName() != null) {
                Uri newUri = request.getUri();
                String name = request.getCreateWithName();
                // URI and name are cleared first, so a later save of the same request takes the
                // in-place branch. If the file cannot be created, both are put back and an error is
                // raised.
                request.setUri(null);
                request.setCreateWithName(null);
                AndroidFile file;
                try {
                    AndroidFile parentLocation = AndroidFile.fromUri(appContext, newUri);
                    file = SgfFiles.saveSgfFile(appContext, parentLocation, name, sgf);
                    if (file == null) {
                        throw new IOException("Could not create file " + name);
                    }
                } catch (IOException | RuntimeException e) {
                    request.setUri(newUri);
                    request.setCreateWithName(name);
                    throw e;
                }
                request.resetWithUri(file.getUri());
                SgfFiles.resolveFile(appContext, file, "application/x-go-sgf");
            } else {
                // In-place branch: the document at request's URI is overwritten and the search
                // service is told after the flush, inside try-with-resources so the stream closes
                // on any outcome.
                AndroidFile file = AndroidFile.fromUri(context, request.getUri());

                try (OutputStream of = file.getOutputStream(context)) {
                    sgf.write(of, new GameIOConfig());
                    of.flush();
                    SearchServiceClient.onFileChanged(file);
                }
            }
            return null;
        }

        SaveGameTask(Context context, FileLoadInfo request, Context appContext) {
            super(context, request);
            this.appContext = appContext;
        }

    }

    /**
     * Saving needs a known source, a file and a game; a request with maxNodes above zero marks a
     * partially read game and is refused with a log entry.
     */
    private boolean canSave() {
        if (fileRequest == null || sgfFile == null || !hasGame) {
            return false;
        }
        if (fileRequest.getMaxNodes() > 0) {
            Log.e("AlroMex", "Attempt to save partially read game; ignored.");
            return false;
        }
        return true;
    }

    /**
     * Adds the in-place rule: sources with scheme http or https, in any letter case, cannot be
     * written back. onSaveAsResult uses canSave alone, so such a file can still be saved to a new
     * location.
     */
    private boolean canSaveToFile() {
        if (!canSave()) {
            return false;
        }
        if (fileRequest.getUri().getScheme().equalsIgnoreCase("http")
                 || fileRequest.getUri().getScheme().equalsIgnoreCase("https")) {
            Log.e("AlroMex", "Attempt to save to network.");
            return false;
        }
        return true;
    }

    /**
     * Runs when a load completes; if the activity is gone or finishing, only loadTask is touched.
     * A file is installed at the request's game, path and node (game 0, no path and node -1
     * without a request), with mark mode taken from autoNavigate.
     */
    void onLoadFinished(FileLoadInfo request, SGFFile sgf, Exception error, boolean autoNavigate) {
        // Cleared first so a later cancelLoad does not reach a task that has already finished.
        loadTask = null;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            hasGame = (sgf != null);
            if (hasGame) {
                int gameNr = 0;
                int[] mp = null;
                int nn = -1;
                if (request != null) {
                    gameNr = request.getGameNro();
                    mp = request.getPath();
                    nn = request.getNodeNro();
                }
                setSgfFile(sgf, gameNr);
                cursor.loadGame(sgf, gameNr, mp, nn);
                cursor.setMarkMode(autoNavigate);
            } else {
                // Replaces any earlier file with an empty one, so getSgfFile stays non-null after
                // a failed load; the dialog text is the error's message or, failing that, the
                // generic read-error string.
                setSgfFile(new SGFFile());
                String errMsg = (error != null) ? error.getLocalizedMessage() : null;
                if (errMsg == null) {
                    errMsg = getString(R.string.generic_read_error);
                }
                showError(0, errMsg);
            }
            // The listener hears about both outcomes; request is null for loads that failed in
            // loadFromIntent.
            if (listener != null) {
                listener.onLoaded(request);
            }
        }
    }

    /**
     * Gzips the bytes in memory. close must run before toByteArray because it writes the gzip
     * trailer. An IOException is swallowed and whatever was written so far is returned.
     */
    public static byte[] gzipCompress(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data);
            gos.close();
        } catch (IOException e) {
            // ignore
        }
        return bos.toByteArray();
    }

    /**
     * Inflates gzip data in 512-byte reads until read returns -1. Bad or truncated input is not
     * reported: the bytes decoded so far, possibly none, are returned, and the caller's SGF parse
     * then decides.
     */
    public static byte[] gzipDecompress(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[512];
        int n;

        try {
            try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
                while ((n = gis.read(buffer)) >= 0) {
                    bos.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // ignore
        }

        return bos.toByteArray();
    }

    /**
     * Shared by the options and context menus. Returns true when the id is one of the four items
     * handled here, and false otherwise so the caller falls back to the framework.
     */
    protected boolean handleMenuItem(int menuId) {
        switch (menuId) {
            case R.id.menu_view_as_tsumego: {
                Intent intent = new Intent(getActivity(), TsumegoAct.class);
                intent.setAction("net.alromex.android.tsumego.OPEN_SGF");
                // The tsumego screen gets the whole file as SGF text rather than a URI.
                intent.putExtra("net.alromex.hactar.sgf", getSgfFile().getSGF());
                getActivity().startActivity(intent);
                return true;
            }
            case R.id.menu_view_as_book: {
                Intent intent = new Intent(getActivity(), FlowAct.class);
                intent.putExtra("net.alromex.hactar.sgf", getSgfFile().getSGF());
                // The book view gets the game index and the cursor location flattened to ints, the
                // same form onSaveInstanceState stores, plus the source URI when one is known.
                intent.putExtra("net.alromex.hactar.gamenro", currentGameIndex());
                intent.putExtra("net.alromex.hactar.path", Game.getLocationToInt(cursor.getCurrentLocation()));
                if (fileRequest != null) {
                    intent.setData(fileRequest.getUri());
                }
                getActivity().startActivity(intent);
                return true;
            }
            case R.id.menu_send_email: {
                // The attachment name comes from the source URI's last segment. For example, a URI
                // ending in /games/match gives "match" passed through appendSgfExtension, while no
                // URI or an empty segment gives "game.sgf".
                String fileName = null;
                if (fileRequest != null && fileRequest.getUri() != null) {
                    fileName = fileRequest.getUri().getLastPathSegment();
                }
                if (fileName == null || fileName.length() == 0) {
                    fileName = "game.sgf";
                } else {
                    fileName = SgfFiles.appendSgfExtension(fileName);
                }
                // If serializing fails nothing is sent, yet the item still counts as handled.
                try {
                    byte[] data = getSgfFile().write();
                    BundleUtil.sendEmail(getActivity(), null, null, data, fileName);
                } catch (IOException ignore) {
                }

                return true;
            }
            case R.id.menu_save_as:
                launchSaveAs();
                return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Return index of the current game within game collection
     */
    public int currentGameIndex() {
        // Without a file the index is 0; otherwise it is the position of the cursor's game in the
        // collection.
        if (sgfFile == null) {
            return 0;
        }
        return sgfFile.getGameIndex(getCurrentGame());
    }

    /**
     * Open file in auto mode, starting from the given game and node.
     *
     * @param context context used for loading
     * @param uri file URI
     */
    public void openUri(Context context, Uri uri, int gameNr, int nodeNr, boolean autoMode, boolean readOnlyMode) {
        // The request is marked auto mode whatever the autoMode argument is. That argument only
        // goes to startLoad, where it sets the mark mode applied after loading.
        fileRequest = FileLoadInfo.builder()
                .uri(uri).autoMode(true).gameNro(gameNr).nodeNro(nodeNr).readOnly(readOnlyMode).build();
        startLoad(context, fileRequest, null, autoMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here because the Activity Result API needs launchers registered while the
        // fragment is being created; results other than RESULT_OK are dropped.
        browseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            onSaveAsResult(getActivity(), data);
                        }
                    }
                });

        // Only runs with saved state. The request is rebuilt first, then the cursor is placed from
        // whichever file is available, then mark mode is restored. A load from the URI starts only
        // when no file could be recovered.
        if (savedInstanceState != null) {
            cursorNodes = savedInstanceState.getInt("net.alromex.a.b.cursor.nodes", 0);
            int[] path = savedInstanceState.getIntArray("net.alromex.a.b.cursor.path");
            boolean auto = savedInstanceState.getBoolean("net.alromex.a.b.cursor.auto");
            int gameNr = savedInstanceState.getInt("net.alromex.a.b.cursor.gnro", 0);
            int nodeNr = savedInstanceState.getInt("net.alromex.a.b.cursor.nnro", -1);
            boolean markMode = savedInstanceState.getBoolean("net.alromex.a.b.editor.editable");
            boolean isReadonly = savedInstanceState.getBoolean("net.alromex.a.b.editor.readonly");

            String uriString = savedInstanceState.getString("net.alromex.a.b.cursor.uri");
            if (uriString != null) {
                // With a cursor path the request carries maxNodes from cursorNodes; without one it
                // carries the node number instead.
                if (path != null) {
                    fileRequest = FileLoadInfo.builder()
                            .uri(Uri.parse(uriString))
                            .autoMode(auto)
                            .gameNro(gameNr)
                            .path(path).maxNodes(cursorNodes).readOnly(isReadonly).build();
                } else {
                    fileRequest = FileLoadInfo.builder()
                            .uri(Uri.parse(uriString))
                            .autoMode(auto)
                            .gameNro(gameNr)
                            .path(path).nodeNro(nodeNr).readOnly(isReadonly).build();
                }
            }
            // A file still held in sgfFile is reused rather than decoded again.
            if (getSgfFile() != null) {
                SGFFile file = getSgfFile();
                cursor.loadGame(file, gameNr, path, nodeNr);
            } else {
                // Last ditch; internal saved game
                byte[] data = savedInstanceState.getByteArray("net.alromex.a.b.cursor.sgf");
                // The gzipped copy is absent when it was too large to store or could not be
                // written. A decode or parse failure leaves sgfFile null, so the URI load below
                // takes over.
                if (data != null) {
                    try {
                        SGFFile file = new SGFFile(gzipDecompress(data));
                        setSgfFile(file, gameNr);
                        cursor.loadGame(file, gameNr, path, nodeNr);
                        SGFFile last = this.sgfFile;
                        if (last != null && last.getUri() != null) {
                            file.setUri(last.getUri().toString());
                        }
                        hasGame = true;
                    } catch (IOException | SGFReadError e) {
                        // ignore
                    }
                }
            }
            // Set after loadGame, so it is the final mark mode of the restored cursor.
            cursor.setMarkMode(markMode);
            // The load gets markMode as its auto-navigate flag, so mark mode after the load
            // matches the saved one.
            if (getSgfFile() == null && fileRequest != null) {
                startLoad(getActivity(), fileRequest, path, markMode);
            }
        }
    }

    /**
     * Sources are tried in order: SGF text in the extras, then the intent's data URI. Returns true
     * when a game was installed or a load was started. With neither source, or with text that
     * fails to parse, onLoadFinished gets no file, shows the error dialog, and false is returned.
     */
    public boolean loadFromIntent(Context context, Intent para, boolean autoMode, boolean readOnlyMode) {
        String sgf = null;
        int gameNr = 0;
        int nodeNr = -1;
        int[] path = null;

        Bundle extra = para.getExtras();
        if (extra != null) {
            gameNr = extra.getInt("net.alromex.hactar.gamenro", 0);
            nodeNr = extra.getInt("net.alromex.hactar.nodenro", -1);
            sgf = extra.getString("net.alromex.hactar.sgf");
            path = extra.getIntArray("net.alromex.hactar.path");
        }
        Uri source = para.getData();
        para.getType();
        // Inline text is parsed on the calling thread and shown with mark mode off; no listener
        // call happens on this path.
        if (sgf != null) {
            try {
                SGFFile file = new SGFFile(sgf);
                setSgfFile(file, gameNr);
                cursor.loadGame(file, gameNr, path, nodeNr);
                cursor.setMarkMode(false);
                return true;
            } catch (IOException | SGFReadError e) {
                onLoadFinished(null, null, e, false);
                return false;
            }

        }
        if (source != null) {
            openUri(context, source, gameNr, nodeNr, autoMode, readOnlyMode);
            return true;
        }
        onLoadFinished(null, null, null, false);
        return false;
    }

    public void setListener(FileLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier load is asked to cancel before the new task is stored and started with the
     * request and path.
     */
    protected void startLoad(Context context, FileLoadInfo request, int[] path, boolean autoMode) {
        cancelLoad();
        loadTask = new LoadTask(context);
        loadTask.setAutoNavigate(autoMode);
        loadTask.execute(request, path);
    }

    /**
     * Writes only when in-place saving is allowed and the file has changed; the same context
     * serves as both the task context and the app context.
     */
    public void saveGame(Context context) {
        if (canSaveToFile() && sgfFile.isModified()) {
            TaskRunner.execute(sgfFile,
                    new SaveGameTask(context, fileRequest, context));
        }
    }

    /**
     * Called with the browser's result intent: its data URI is the target location and its "name"
     * extra is the file name.
     */
    public void onSaveAsResult(Context context, Intent intent) {
        if (canSave()) {
            Uri uri = intent.getData();
            String filename = intent.getStringExtra("name");
            // The new request keeps the current game index, and it becomes fileRequest once the
            // write succeeds.
            FileLoadInfo request = FileLoadInfo.builder().uri(uri).gameNro(fileRequest.getGameNro()).build();
            TaskRunner.execute(sgfFile,
                    new SaveAsTask(context, request, uri, filename));
        }
    }

    /**
     * Selects game gameNr of the file into the cursor; a null file clears the cursor's game.
     */
    public void setSgfFile(SGFFile sgf, int gameNr) {
        sgfFile = sgf;
        if (sgfFile != null) {
            cursor.setGame(sgfFile.getGame(gameNr));
        } else {
            cursor.setGame(null);
        }
    }

    public void setSgfFile(SGFFile sgf) {
        setSgfFile(sgf, 0);
    }

    /**
     * Ignored when no file is loaded.
     */
    public void selectGame(int i) {
        if (sgfFile != null) {
            cursor.setGame(sgfFile.getGame(i));
        }
    }

    public void showError(int title, String text) {
        ConfirmDialog.DialogBuilder db = new ConfirmDialog.DialogBuilder();
        db.setIcon(R.drawable.ic_launcher);
        db.setTitle(title);
        db.setMessage("%s", text);
        // The close button is set up with this fragment and the name "dialogErrorClose", which
        // matches the method below that finishes the activity.
        db.setButton(this,
                R.string.dialog_error_close, "dialogErrorClose");
        db.build().show(getActivity().getSupportFragmentManager(), "errorCloseDialog");
    }

    /**
     * Closing the error dialog ends the hosting activity.
     */
    public void dialogErrorClose(ConfirmDialog dialog) {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Asks a running load to stop before the fragment goes away.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes what onCreate reads back: the request's URI, flags, game, node and node limit, or
     * only the game index when there is no request. Then, with a game shown, it adds a gzipped
     * copy of the file, followed by the path and mark mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int[] path = null;
        if (fileRequest != null) {
            if (fileRequest.getUri() != null) {
                outState.putString("net.alromex.a.b.cursor.uri", fileRequest.getUri().toString());
            }
            outState.putBoolean("net.alromex.a.b.cursor.auto", fileRequest.isAutoMode());
            outState.putBoolean("net.alromex.a.b.editor.readonly", fileRequest.isReadOnly());
            outState.putInt("net.alromex.a.b.cursor.gnro", fileRequest.getGameNro());
            outState.putInt("net.alromex.a.b.cursor.nnro", fileRequest.getNodeNro());
            path = fileRequest.getPath();
            outState.putInt("net.alromex.a.b.cursor.nodes", cursorNodes);
        } else {
            outState.putInt("net.alromex.a.b.cursor.gnro", currentGameIndex());
        }
        // When a game is shown, the live cursor location and game index replace the request's.
        Game game = getCurrentGame();
        if (game != null) {
            SGFFile sgf = game.getSGFFile();

            byte[] data;
            try {
                data = gzipCompress(sgf.write());
                // Only compressed copies under 370000 bytes are kept; a larger game can only come
                // back by reloading its URI.
                if (data.length < 370000) {
                    outState.putByteArray("net.alromex.a.b.cursor.sgf", data);
                }
            } catch (IOException e) {
                Log.w("AlroMex", "Error saving game internally", e);
            }
            path = Game.getLocationToInt(cursor.getCurrentLocation());
            outState.putInt("net.alromex.a.b.cursor.gnro", currentGameIndex());
        }
        if (path != null) {
            outState.putIntArray("net.alromex.a.b.cursor.path", path);
        }
        outState.putBoolean("net.alromex.a.b.editor.editable", cursor.isMarkMode());
    }

    /**
     * Does nothing when no load is running or after onLoadFinished has cleared loadTask.
     */
    protected void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
    }

    /**
     * Opens the app's FileBrowser in save-as mode; a game must be set in the cursor. The first
     * game-info values are passed as a clone. The default name is the pending create name if there
     * is one, else the last segment of the file's URI.
     */
    public void launchSaveAs() {
        Intent browse = new Intent("net.alromex.android.fileAccess.FileBrowser.SAVEAS");
        browse.setClass(getActivity(), FileBrowser.class);
        Node node = cursor.getGame().getFirstGameinfoNode();
        if (node != null) {
            browse.putExtra("net.alromex.android.Gameinfo.value", (ValueInfo) node.getValueInfo().clone());
        }
        if (fileRequest != null && fileRequest.getCreateWithName() != null) {
            browse.putExtra("net.alromex.android.fileAccess.FileBrowser.EXTRA_DEFAULT_NAME", fileRequest.getCreateWithName());
        } else if (sgfFile != null && sgfFile.getUriString() != null) {
            Uri uri = Uri.parse(sgfFile.getUriString());
            browse.putExtra("net.alromex.android.fileAccess.FileBrowser.EXTRA_DEFAULT_NAME", uri.getLastPathSegment());
        }

        browseLauncher.launch(browse);
    }

    /**
     * Name offered for new files: the source URI's last segment with the SGF extension removed by
     * stripSgfExtension, or an empty string when there is no request, URI or segment.
     */
    public String getDefaultFileName() {
        if (fileRequest != null && fileRequest.getUri() != null) {
            String fname = fileRequest.getUri().getLastPathSegment();
            if (fname == null) {
                return "";
            }
            return SgfFiles.stripSgfExtension(fname);
        }
        return "";
    }

    public DiagramCursor getCursor() {
        return cursor;
    }

    public SGFFile getSgfFile() {
        return sgfFile;
    }

    /**
     * The loaded file, or an empty stand-in until a load has finished, so that its modified flag
     * can be read and reset before the load.
     */
    public SGFFile getFileState() {
        return sgfFile != null ? sgfFile : new SGFFile();
    }

    public Game getCurrentGame() {
        return cursor.getGame();
    }

    /**
     * Same as openUri with node number -1, the value used elsewhere when no node is given.
     */
    public void openUriAtNode(Context context, Uri uri, int gameNr, boolean autoMode, boolean readOnlyMode) {
        openUri(context, uri, gameNr, -1, autoMode, readOnlyMode);
    }
}
