/*
 * Serves app files to the Storage Access Framework by handing each document call to a
 * DocumentsBackend chosen from the prefix of the document id. onCreate registers one backend over
 * the app's files directory under "root". addRoot keeps each backend both in a list, which
 * queryRoots walks, and in a map keyed by authority, which findDocument uses for lookups. Static
 * helpers supply default projections and derive MIME types from file names.
 */
package net.alromex.android.content;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;

public class SgfDocumentProvider extends DocumentsProvider {
    private final static String[] rootProjection = new String[] {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES
    };

    private final static String[] documentProjection = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE
    };

    /**
     * Filled only by addRoot, in registration order; queryRoots reports backends in this order.
     */
    final List<DocumentsBackend> documents = new ArrayList<>();
    /**
     * Keyed by getAuthority(), which must equal the prefix of every document id the backend hands
     * out.
     */
    final Map<String, DocumentsBackend> documentsById = new HashMap<>();

    private void addRoot(DocumentsBackend root) {
        documents.add(root);
        documentsById.put(root.getAuthority(), root);
    }
    
    private DocumentsBackend findDocument(String docId) throws FileNotFoundException {
        // The backend key is the part of the id before the first ':'
        int rootEnd = docId.indexOf(':', 1);
        String mAuthority = rootEnd >= 0 ? docId.substring(0, rootEnd) : docId;
        DocumentsBackend doc = documentsById.get(mAuthority);
        if(doc != null) {
        	return doc;
        } else {
        	throw new FileNotFoundException("Invalid docid " + mAuthority);
        }	
    }
    
    /**
     * A null projection means all standard document columns.
     */
    static String[] documentProjectionOrDefault(String[] projection) {
        return projection == null? documentProjection : projection;
    }

    static String[] rootProjectionOrDefault(String[] projection) {
        return projection == null? rootProjection : projection;
    }

    /**
     * Directories get the framework's directory type; everything else is typed by file name only,
     * without reading its contents.
     */
    static String getFileMimeType(File f) {
        if(f.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            return getMimeTypeForName(f.getName());
        }
    }
    
    private static String getMimeTypeForName(String filename) {
        // SGFFile gets the first say. After that, the text after the last dot is looked up in
        // MimeTypeMap. For example, "notes.txt" tries "txt", and a name with no dot skips the
        // lookup. Anything unresolved becomes "application/octet-stream".
        String mimeType = SGFFile.getMimetype(filename);
        if(mimeType != null)
            return mimeType;
        int lastDot = filename.lastIndexOf('.');
        if(lastDot >= 0) {
            String extension = filename.substring(lastDot + 1);
            String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(result != null)
                return result;
        }
        return "application/octet-stream";
    }
	
	@Override
	public boolean onCreate() {
        // The backend key must match the prefix used in the root and document ids it produces.
        addRoot(new DocumentsBackend(getContext().getFilesDir(), "root"));
		return true;
	}

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        Log.v("AlroMex", "createDocument");
        DocumentsBackend document = findDocument(parentDocumentId);
        return document.createDocument(parentDocumentId, mimeType, displayName);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Log.v("AlroMex", "deleteDocument");
        DocumentsBackend document = findDocument(documentId);
        document.deleteDocument(documentId);
    }

    @Override
	public String getDocumentType(String documentId) throws FileNotFoundException {
        DocumentsBackend document = findDocument(documentId);
        return document.getDocumentType(documentId);
    }

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
        Log.v("AlroMex", "openDocument, mode: " + mode);
        DocumentsBackend document = findDocument(documentId);
        return document.openDocument(documentId, mode, signal, getContext());
	}

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal)
            throws FileNotFoundException {
        DocumentsBackend document = findDocument(documentId);
        return document.openDocumentThumbnail(documentId, sizeHint, signal, getContext());
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        Log.v("AlroMex", "queryChildDocuments, parentDocumentId: " + parentDocumentId + " sortOrder: " + sortOrder);
        DocumentsBackend document = findDocument(parentDocumentId);
        return document.queryChildDocuments(parentDocumentId, projection, sortOrder);
    }

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        Log.v("AlroMex", "queryDocument");
        DocumentsBackend document = findDocument(documentId);
        return document.queryDocument(documentId, projection);
	}
	
	@Override
	public Cursor queryRecentDocuments(String rootId, String[] projection) throws FileNotFoundException {
        DocumentsBackend document = findDocument(rootId);
        // Recent documents are limited to 5 and search results to 20 in querySearchDocuments.
        return document.queryRecentDocuments(projection, 5);
	}

	@Override
	public Cursor queryRoots(String[] projection) {
        // MatrixCursor.RowBuilder.add by column name ignores columns missing from the projection,
        // so a caller's narrower projection still works. The root's document id is its root id, so
        // findDocument resolves it to the same backend.
        MatrixCursor result = new MatrixCursor(rootProjectionOrDefault(projection));
        MatrixCursor.RowBuilder row = result.newRow();
        for(DocumentsBackend doc : documents) {
            row.add(Root.COLUMN_ROOT_ID, doc.getRootId());
            row.add(Root.COLUMN_SUMMARY, doc.getSummary());
            row.add(Root.COLUMN_FLAGS, doc.getSupportedFlags());
            row.add(Root.COLUMN_TITLE, doc.getTitle());
            row.add(Root.COLUMN_DOCUMENT_ID, doc.getRootId());
            row.add(Root.COLUMN_MIME_TYPES, doc.getSupportedMimeTypes(doc.getRootId()));
            row.add(Root.COLUMN_AVAILABLE_BYTES, doc.getAvailableSpace());
            row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
        }
        return result;
	}

	@Override
	public Cursor querySearchDocuments(String rootId, String query, String[] projection)
			throws FileNotFoundException {
        // The root id is resolved through the same prefix lookup as document ids.
        DocumentsBackend document = findDocument(rootId);
        return document.querySearchDocuments(query, projection, 20);
	}
}
