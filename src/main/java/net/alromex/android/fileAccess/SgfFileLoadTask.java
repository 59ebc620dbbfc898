/*
 * Loads an SGF file in the background from the URI in a FileLoadInfo. For network files or
 * read-only requests it also redirects the request, so that a later save creates a new file in the
 * default download location. loadFile does the reading and can be called on its own.
 * doInBackground calls it and, on failure, stores the IOException in loadError and returns null.
 * Cancelling works both ways: cancelLoad and cancelStatus.cancel each cancel both the AsyncTask
 * and the status the parser is given.
 */
package net.alromex.android.fileAccess;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.sgf.SgfFiles;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.AndroidFileNet;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;

public class SgfFileLoadTask extends AsyncTask<Object, Void, SGFFile> {

    protected Context context;
    protected IOException loadError;
    protected FileLoadInfo request;
    protected boolean autoNavigate = true;
    /**
     * Handed to the parser through setReadStatus so a long read can stop. The isCancelled guard
     * keeps a repeated cancel from running the body again.
     */
    private final CancelStatus cancelStatus = new DefaultCancelStatus() {
        @Override
        public void cancel () {
            if (!isCancelled()) {
                super.cancel();
                SgfFileLoadTask.this.cancel(true);
            }
        }
    };
    /**
     * Optional second execute argument; it stays null when only the request is passed.
     */
    protected int[] positions;

    public SgfFileLoadTask(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context cannot be null");
        // The application context is kept so the task does not hold a reference to an Activity.
        this.context = context.getApplicationContext();
    }

    public static SGFFile loadFile(Context context, CancelStatus cancelStatus,
                                   FileLoadInfo request, AndroidFile file)
                                                        throws IOException {
        InputStream in = null;
        try {
            // A null file is resolved from the request URI, so callers may pass only the request.
            if (file == null)
                file = AndroidFile.fromUri(context, request.getUri());
            in = file.getInputStream(context);
            if (in == null)
                throw new FileNotFoundException();
            String mimetype = file.getMimetype(context);
            // Stays -1 when the file reports no mimetype, and is passed to readFile as it is.
            int type = -1;
            if (mimetype != null) {
                type = SGFFile.getTypeFromMimetype(mimetype);
            }
            SGFFile sgf = new SGFFile();
            sgf.setReadStatus(cancelStatus);
            // A positive node limit reads at most that many nodes; zero or a negative value reads
            // the whole file.
            if (request.getMaxNodes() > 0) {
                sgf.readFile(in, type, request.getMaxNodes());
            } else {
                sgf.readFile(in, type);
            }
            sgf.setUri(request.getUri().toString());
            return sgf;
        } catch (SecurityException | SGFReadError | IllegalStateException e) {
            throw new IOException(e.getLocalizedMessage());
        } finally {
            // The stream is closed on every path, and a failing close is ignored so it cannot hide
            // the load result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }
    }

    public void cancelLoad() {
        super.cancel(true);
        cancelStatus.cancel();
    }

    @Override
    protected SGFFile doInBackground(Object... params) {
        try {
            SGFFile sgf;
            loadError = null;
            request = (FileLoadInfo) params[0];
            if (params.length > 1) {
                positions = (int[]) params[1];
            }
            AndroidFile file = AndroidFile.fromUri(context, request.getUri());
            sgf = loadFile(context, cancelStatus, request, file);
            // For these files the request is pointed at the default download location, with a new
            // file name. If no download location is set, the request is left unchanged.
            if (file instanceof AndroidFileNet || request.isReadOnly()) {
                {
                    AndroidFile defaultDownload
                            = StorageLocationsViewModel.getInstance().getDefaultDownloadFile();
                    if (defaultDownload != null) {
                        if (file instanceof AndroidFileNet) {
                            // A network file keeps the file name taken from its URI.
                            String name = SgfFiles.uriToFileName(request.getUri());
                            request.setUri(defaultDownload.getUri());
                            request.setCreateWithName(name);
                        } else {
                            Game game = sgf.getGame(0);
                            // A read-only file gets a name built from the first game's info, with
                            // "Game" passed as the default.
                            String name = SgfFiles.defaultFileName(game.getFirstGameinfo(), "Game");
                            request.setUri(defaultDownload.getUri());
                            request.setCreateWithName(name);
                        }
                    }
                }
            }
            return sgf;
        } catch (IOException e) {
            // A null result with loadError set tells the caller the load failed.
            loadError = e;
            return null;
        }
    }

    public void setAutoNavigate(boolean autoNavigate) {
        this.autoNavigate = autoNavigate;
    }
}
