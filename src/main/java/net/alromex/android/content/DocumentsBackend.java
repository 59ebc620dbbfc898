package net.alromex.android.content;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;

import app.diagram.DiagramCursor;
import net.alromex.android.board.BoardView3;
import net.alromex.sgf.BoardArea;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.util.Tuple2;

/**
 * Serves a single directory tree under root as Storage Access Framework documents. Document ids
 * have the form "authority:/relative/path", and the root id is "authority:".
 */
public class DocumentsBackend
{
    private File root;
    private String authority;
    private String title = "Title";
    private String summary = "Summary";

    public DocumentsBackend(File path, String authority)
    {
        this.root = path;
        this.authority = authority;
    }

    private void addRow(MatrixCursor result, String docId, File file)
    {
        //  Determine the doc flags.
        int flags = 0;
        // Writable directories also accept new children. Writable files can also be written and
        // deleted. Every file advertises a thumbnail, which openDocumentThumbnail renders from the
        // first game.
        if (file.isDirectory())
        {
            flags = DocumentsContract.Document.FLAG_DIR_PREFERS_GRID;
            if (file.isDirectory() && file.canWrite())
            {
                flags |= DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
            }
        } else
        {
            flags = DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL;
            if (file.canWrite())
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
        }
        //  Add the row.
        String fname = file.getName();
        // Recognised SGF files drop their extension in the display name, so "opening.sgf" is
        // listed as "opening". Other files keep their full name.
        if (!(file.isDirectory())
                && SGFFile.getFileType(fname) >= 0)
            fname = fname.substring(0, fname.lastIndexOf("."));
        MatrixCursor.RowBuilder rb = result.newRow();
        rb.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, docId);
        rb.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, fname);
        rb.add(DocumentsContract.Document.COLUMN_SIZE, file.length());
        rb.add(DocumentsContract.Document.COLUMN_MIME_TYPE, SgfDocumentProvider.getFileMimeType(file));
        rb.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
        rb.add(DocumentsContract.Document.COLUMN_FLAGS, flags);
        rb.add(DocumentsContract.Document.COLUMN_ICON, R.drawable.ic_launcher);
    }

    /**
     * Create a new document and return its documentId.
     *
     * @param documentId the parent directory
     * @param mimeType   the new document mimeType
     * @param displayName the new document filename
     * @return the documentId of the newly created document
     */
    public String createDocument(final String documentId, final String mimeType, final String displayName) throws FileNotFoundException {
        Log.v("AlroMex", "createDocument");
        File parent = getFileForDocumentId(documentId);
        // The display name is used as given, so it may contain separators or "..". The canonical
        // check below rejects any result that is not directly or indirectly inside parent.
        File newFile = new File(parent.getPath(), displayName);
        try
        {
            //  Just newFile.createNewFile() will not prevent writing
            //  outside of the parent folder, but we throw an IOException
            //  in this case to report the problem back to the user.

            if (!newFile.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator))
                throw new IOException();
            // If a file with this name already exists, it is left in place and its id is returned.
            newFile.createNewFile();
            newFile.setWritable(true);
            newFile.setReadable(true);
        } catch (IOException e)
        {
            throw new FileNotFoundException("Failed to create document with name " + displayName + " and documentId " + documentId);
        }
        // The id is built from the new file's path, which starts with the root path because parent
        // came from getFileForDocumentId.
        return getDocumentIdForPath(newFile.getPath());
    }

    /**
     * Delete the document with the specified documentId.
     *
     * @param documentId the document to delete
     */
    public void deleteDocument(final String documentId) throws FileNotFoundException {
        File target = getFileForDocumentId(documentId);
        // File.delete fails on a non-empty directory, so that case is reported as a missing
        // document.
        if (!target.delete())
        {
            throw new FileNotFoundException("Failed to delete document " + documentId);
        }
        Log.i("AlroMex", "Deleted file " + documentId);
    }

    /**
     * Returns the supported SGF mime types.
     *
     * @return a new-line delimited {@link String} of mime types supported
     */
    public String getSupportedMimeTypes(final String projection)
    {
        final Set<String> supportedMimeTypes = SGFFile.getMimetypes();
        StringBuilder result = new StringBuilder();
        // Each type ends with a newline, including the last one.
        for (final String type : supportedMimeTypes)
        {
            result.append(type);
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Inverse of getFileForDocumentId. The path must lie under root. For example, with root
     * "/data/files" and authority "auth", the path "/data/files/games/a.sgf" becomes
     * "auth:/games/a.sgf".
     */
    public String getDocumentIdForPath(final String path)
    {
        String basePath = getRoot().getPath();
        String relativePath;

        // A null path or the root itself maps to the root id, which getFileForDocumentId turns
        // back into root.
        if (path == null || basePath.equals(path)) return getRootId();
        if (basePath.endsWith("/"))
        {
            relativePath = path.substring(basePath.length());
        } else
        {
            relativePath = path.substring(basePath.length() + 1);
        }
        return getAuthority() + ":/" + relativePath;

    }

    public String getDocumentType(final String documentId) throws FileNotFoundException
    {
        final File target = getFileForDocumentId(documentId);

        return SgfDocumentProvider.getFileMimeType(target);
    }

    public File getFileForDocumentId(final String docId) throws FileNotFoundException
    {
        String path;
        // The search starts at index 1, so a colon in the first character is treated as part of
        // the path rather than as the authority separator.
        int index = docId.indexOf(':', 1);
        if (index >= 0)
        {
            path = docId.substring(index + 1);
        } else
        {
            path = docId;
        }
        // The leading slash is stripped so that new File(root, path) resolves relative to root.
        // The root id "auth:" leaves an empty path, which yields root itself.
        if (path.startsWith("/")) path = path.substring(1);
        File f = new File(root, path);
        // This passes only when f is absolute, so root must be an absolute path or every id is
        // rejected.
        if (!(f.getAbsolutePath().equals(f.getPath())))
        {
            throw new FileNotFoundException("Invalid docid " + path + " at " + root);
        }
        String basePath;
        String targetPath;
        try
        {
            basePath = root.getCanonicalPath();
            targetPath = f.getCanonicalPath();
        } catch (IOException e)
        {
            throw new FileNotFoundException("Invalid docid " + path + " at " + root);
        }
        // The separator is appended so that a sibling such as "/data/files2" is not taken to be
        // inside "/data/files". Comparing canonical paths also catches ".." segments and symlinks
        // that lead out of root.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
        {
            throw new FileNotFoundException("Invalid docid " + path + " at " + root);
        }
        // Only existing files resolve. createDocument creates its file before the id is handed
        // out.
        if (!(f.exists()))
        {
            throw new FileNotFoundException("Missing file for " + path + " at " + root);
        } else
        {
            return f;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public ParcelFileDescriptor openDocument(final String docId, final String mode, final CancellationSignal cancellationSignal, final Context ctx)
            throws FileNotFoundException
    {
        File file = getFileForDocumentId(docId);

        final int pfdMode = ParcelFileDescriptor.parseMode(mode);
        // Any mode containing 'w' ("w", "rw", "wt", "wa") takes the writable branch, which logs on
        // the main looper when the descriptor is closed.
        final boolean write = (mode.indexOf('w') != -1);
        if (write)
        {
            try
            {
                return ParcelFileDescriptor.open(file,
                        pfdMode,
                        new Handler(ctx.getMainLooper()),
                        new ParcelFileDescriptor.OnCloseListener()
                        {
                            @Override
                            public void onClose(final IOException e)
                            {
                                Log.i("AlroMex", "A file " + docId + " closed.");
                            }
                        });
            } catch (IOException e)
            {
                throw new FileNotFoundException(
                        "Failed to open document " + docId + ", mode " + mode);
            }
        } else
        {
            return ParcelFileDescriptor.open(file, pfdMode);
        }
    }

    public AssetFileDescriptor openDocumentThumbnail(final String documentId,
                                                     final Point sizeHint,
                                                     final CancellationSignal signal,
                                                     final Context context) throws FileNotFoundException
    {
        final File file = getFileForDocumentId(documentId);
        try
        {
            // The read end is returned at once with unknown length (-1), and the image is streamed
            // in from a background thread.
            final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
            AssetFileDescriptor result = new AssetFileDescriptor(pipe[0], 0, -1);

            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SGFFile cmp = new SGFFile(file);
                        // Only the first game in the file is drawn.
                        Game g = cmp.getGame(0);

                        Tuple2<BoardArea, Node> area = DiagramCursor.findSetupArea(g);
                        Diagram diag = new Diagram();
                        diag.setGeneration(new DiagramGeneration(0));
                        g.generateDiagram(diag, Game.getLinearSequence(area.getB()), g.getRootNode(),
                                new ValueFigure(), false,
                                area.getA());
                        // The bitmap is rendered at the requested hint size. If rendering yields
                        // no bitmap, nothing is written and the reader sees an empty stream.
                        Bitmap bitm = BoardView3.renderBoard(context, null, diag,
                                sizeHint.x, sizeHint.y);
                        final FileOutputStream out = new FileOutputStream(pipe[1].getFileDescriptor());
                        if (bitm == null) return;
                        bitm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (SGFReadError | IOException e)
                    {
                        //  No image is written; the pipe is closed below.
                    } finally
                    {
                        try
                        {
                            // The write end is always closed, even after a parse error or a null
                            // bitmap, so the reader gets end-of-stream instead of waiting.
                            pipe[1].close();
                        } catch (IOException e)
                        {

                        }
                    }
                }
            }.start();
            return result;
        } catch (IOException e)
        {
            throw new FileNotFoundException("Thumbnail not found for " + documentId);
        }
    }

    /**
     * Return a {@link Cursor} containing all of the documents under the
     * requested document, which must be a directory.
     *
     * @param parentDocumentId the parent directory to return children for.
     * @param projection       the list of columns to put into the {@link Cursor}
     *                         . If {@code null} all supported columns should be included.
     * @param sortOrder        ignored
     * @return a {@link Cursor} listing all the children files under
     * {@code documentId} which must be a directory.
     */
    public Cursor queryChildDocuments(final String parentDocumentId, final String[] projection, final String sortOrder)
            throws FileNotFoundException
    {
        MatrixCursor result = new MatrixCursor(SgfDocumentProvider.documentProjectionOrDefault(projection));

        final File parent = getFileForDocumentId(parentDocumentId);
        // Rows follow listFiles order. sortOrder is not applied.
        final File[] files = parent.listFiles();
        if (files == null)
            return result;
        for (final File file : files)
        {
            includeFile(result, file);
        }
        return result;
    }

    /**
     * Return a {@link Cursor} containing the single requested document.
     *
     * @param documentId the document to return.
     * @param projection the list of columns to put into the {@link Cursor}. If
     *                   {@code null} all supported columns should be included.
     * @return a {@link Cursor} containing the single requested document
     */
    public Cursor queryDocument(final String documentId, final String[] projection) throws FileNotFoundException
    {
        MatrixCursor result = new MatrixCursor(SgfDocumentProvider.documentProjectionOrDefault(projection));
        includeDocument(result, documentId);
        return result;
    }

    /**
     * Return a {@link Cursor} containing at most {@code limit + 1} files
     * under the given root, ordered by modification time, newest first.
     *
     * @param projection the list of columns to put into the {@link Cursor}. If
     *                   {@code null} all supported columns should be included.
     * @param limit      one less than the maximum number of rows to include in the {@link Cursor}
     * @return a {@link Cursor} containing the selected files
     */
    public Cursor queryRecentDocuments(final String[] projection, final int limit)
    {
        MatrixCursor result = new MatrixCursor(SgfDocumentProvider.documentProjectionOrDefault(projection));

        final File parent = getRoot();

        //  Create a priority queue of the files in the directory tree,
        //  ordered by modification time
        PriorityQueue<File> lastModifiedFiles = new PriorityQueue<>(5, new Comparator<File>()
        {
            @Override
            public int compare(final File i, final File j)
            {
                return Long.compare(j.lastModified(), i.lastModified());
            }
        });

        //  Iterate through all files and directories in the file structure
        //  under the root and add every file to the queue.
        final LinkedList<File> pending = new LinkedList<File>();
        // Start by adding the parent to the list of files to be processed
        pending.add(parent);
        // Do while we still have unexamined files
        while (!pending.isEmpty())
        {
            // Take a file from the list of unprocessed files
            final File file = pending.removeFirst();
            // Directories are expanded but never become rows themselves. Only plain files reach
            // the queue.
            if (file.isDirectory())
            {
                // If it's a directory, add all its children to the unprocessed
                // list
                final File[] children = file.listFiles();
                if (children != null)
                    Collections.addAll(pending, children);
            } else
            {
                // If it's a file, add it to the ordered queue.
                lastModifiedFiles.add(file);
            }
        }
        //  Iterate through at most limit + 1 files in priority order
        //  adding them to MatrixCursor
        for (int i = 0; i < (limit + 1); i++)
        {
            if (lastModifiedFiles.isEmpty()) break;
            final File file = lastModifiedFiles.remove();
            includeFile(result, file);
        }
        return result;
    }

    /**
     * Return a {@link Cursor} containing all of the documents that match the
     * provided query under the requested root.
     *
     * @param projection the list of columns to put into the {@link Cursor}. If
     *                   {@code null} all supported columns should be included.
     * @param limit      the maximum number of rows to include in the {@link Cursor}
     * @return a {@link Cursor} containing all the desired documents
     */
    public Cursor querySearchDocuments(final String query,
                                       final String[] projection,
                                       final int limit)
    {
        MatrixCursor result = new MatrixCursor(SgfDocumentProvider.documentProjectionOrDefault(projection));

        //  Get the starting directory
        final File parent = getRoot();
        //  Breadth-first walk through the directory structure using a FIFO
        //  queue
        final LinkedList<File> pending = new LinkedList<>();
        //  Start by adding the parent to the list of files to be processed
        pending.add(parent);
        //  Do while we still have unexamined files
        while (!pending.isEmpty() && result.getCount() < limit)
        {
            //  Take a file from the list of unprocessed files
            final File file = pending.removeFirst();
            if (file.isDirectory())
            {
                //  If it's a directory, add all its children to the unprocessed
                //  list
                final File[] children = file.listFiles();
                if (children != null)
                    Collections.addAll(pending, children);
            } else
            {
                //  If it's a file, check to see if it matches the query
                //  based on its name and add to the cursor if it matches
                if (file.getName().toLowerCase().contains(query.toLowerCase()))
                {
                    includeFile(result, file);
                }
            }
        }
        return result;
    }

    private File getRoot()
    {
        return root;
    }

    private void includeFile(final MatrixCursor result, final File file)
    {
        String docId = getDocumentIdForPath(file.getPath());
        addRow(result, docId, file);
    }

    private void includeDocument(final MatrixCursor result, final String docId)
            throws FileNotFoundException
    {
        final File file = getFileForDocumentId(docId);
        addRow(result, docId, file);
    }

    public long getAvailableSpace()
    {
        return root.getFreeSpace();
    }

    public String getAuthority()
    {
        return authority;
    }

    public String getRootId()
    {
        // An empty path after the colon is what getFileForDocumentId maps to root.
        return getAuthority() + ':';
    }

    public int getSupportedFlags()
    {
        // Recents and search correspond to queryRecentDocuments and querySearchDocuments. Create
        // is enforced per directory through the row flags.
        return DocumentsContract.Root.FLAG_SUPPORTS_CREATE | DocumentsContract.Root.FLAG_SUPPORTS_RECENTS
                | DocumentsContract.Root.FLAG_SUPPORTS_SEARCH;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getTitle()
    {
        return title;
    }
}
