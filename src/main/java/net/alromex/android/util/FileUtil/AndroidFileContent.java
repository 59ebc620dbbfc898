/*
 * Wraps a content Uri as an AndroidFile, with a name and mimetype fixed at construction, and
 * routes its checks and streams through the Context's ContentResolver. The static create picks
 * AndroidFileDocument for document or tree Uris and builds a plain instance otherwise. Existence,
 * readability, writability, deletability and creatability all derive from one probe, canRead,
 * which opens and closes an input stream. Child listing runs a cancellable query for the children
 * of a tree Uri. Static helpers read a single column and fall back to a default on any failure.
 */
package net.alromex.android.util.FileUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alromex.android.AlroMex;
import net.alromex.sgf.util.CancelListener;
import net.alromex.sgf.util.CancelStatus;

/**
 * AndroidFile backed by a content Uri.
 */
public class AndroidFileContent extends AndroidFile {
    /**
     * Display name; for instances built by create, it is the Uri's last path segment.
     */
    protected final String name;
    /**
     * May be null when the provider reports no type, in which case isFile and isDirectory both
     * return false.
     */
    protected final String mimetype;
    private final Uri uri;

    @Override
    public boolean canRead(Context context) {
        try {
            // Opening a stream is the probe. Any failure becomes false here, including a
            // SecurityException that getInputStream converts to an IOException.
            InputStream is = getInputStream(context);
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public boolean canWrite(Context context) {
    	// Writability is answered by the same read probe; no output stream is opened.
    	return canRead(context);
    }
    
    @Override
    public boolean canRename(Context context) {
    	//renaming is not supported
    	return false;
    }
    
    /** We can basically create a file if it doesn't exist yet */
    @Override
    public boolean canCreate(Context context) {
    	// True exactly when the read probe fails.
    	return !canRead(context);
    }
    
    @Override
    public boolean canDelete(Context context) {
    	return canWrite(context);
    }
    
    @Override
    public boolean isReadOnly(Context context) {
    	return false;
    }
    
    @Override
    public boolean exists(Context context) {
    	return canRead(context);
    }
    
    @Override
    public boolean isDirectory() {
    	// Compares against the directory MIME type string that DocumentsContract uses.
    	return "vnd.android.document/directory".equals(mimetype);
    }
    
    @Override
    public boolean isFile() {
    	// A null mimetype counts as neither a file nor a directory.
    	return !isDirectory() && mimetype != null;
    }
    
    @Override
    public boolean isNativeFile() {
    	return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        try {
            final InputStream stream = context.getContentResolver().openInputStream(getUri());
            // A null stream becomes a FileNotFoundException, so callers only have to handle
            // IOException.
            if (stream == null) {
                throw new FileNotFoundException(getName());
            }
            return stream;
        } catch (RuntimeException e) {
            // toIOException returns the exception itself or its cause when either is an
            // IOException, and wraps it otherwise, so SecurityException and similar runtime errors
            // surface as IOException.
            throw toIOException(e);
        }
    }

    @Override
    public OutputStream getOutputStream(Context context) throws IOException {
        try {
            final OutputStream stream = context.getContentResolver().openOutputStream(getUri());
            if (stream == null) {
                throw new IOException("Cannot write " + getName());
            }
            return stream;
        } catch (RuntimeException e) {
        	throw toIOException(e);
        }
    }

    @Override
    public Uri renameTo(Context context, String newName) {
    	return null;
    }
    
    @Override
    public boolean delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        // True only when the provider reports at least one deleted row.
        return cr.delete(uri, null, null) > 0;
    }

    @Override
    protected FileListing listFilesStatic(Context context, FileFilter2 filter, ListingCallback listener, CancelStatus cancel) {
        Uri in = getUri();
        ContentResolver resolver = context.getContentResolver();
        Map<AndroidFile,FileMetadata> result = new LinkedHashMap<AndroidFile,FileMetadata>();
    	// The provider query takes an Android CancellationSignal while callers cancel through
    	// CancelStatus, so the listener below forwards one to the other. cancel must be non-null.
    	final CancellationSignal signal = new CancellationSignal();
        CancelListener callback = new CancelListener() {
			@Override
			public void cancelled() {
				signal.cancel();
			}
        };
        cancel.addCancelListener(callback);
        // try-with-resources closes the cursor even if iteration fails, and a null cursor simply
        // yields no rows.
        try(Cursor c = childQuery(resolver, signal)) {
            while (c != null && c.moveToNext()) {
                // Column indices 0 to 3 follow the projection order in childQuery: document id,
                // display name, MIME type, last-modified time.
                final String documentId = c.getString(0);
                final String name = c.getString(1);
                final String type = c.getString(2);
                boolean dir = "vnd.android.document/directory".equals(type);
                // A null filter accepts every row; otherwise the filter receives the name, the
                // type and whether the row is a directory.
                if (filter == null || filter.matches(false, name, type, dir)) {
                	result.put(createChild(in,documentId,name,type),new FileMetadata(c.getLong(3)));
                }
            }
        } catch (Exception e) {
        	// Any failure, including cancellation, is logged, and the entries gathered so far are
        	// still returned.
        	AlroMex.logWarning(e);
        } finally {
        	// Removed in finally so the CancelStatus does not keep this listener after the listing
        	// ends.
        	cancel.removeCancelListener(callback);
        }
        return new FileListing(result, true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads them: uri, name, mimetype.
        dest.writeString(uri != null ? uri.toString() : "");
        dest.writeString(name);
        dest.writeString(mimetype);
    }

    public static final Parcelable.Creator<AndroidFileContent> CREATOR = new Parcelable.Creator<AndroidFileContent>() {
        @Override
        public AndroidFileContent createFromParcel(Parcel in) {
            return new AndroidFileContent(in);
        }

        @Override
        public AndroidFileContent[] newArray(int size) {
            return new AndroidFileContent[size];
        }
    };

    private Cursor childQuery(ContentResolver resolver, CancellationSignal signal) {
    	Uri self = getUri();
    	// Builds the children Uri from this tree Uri and its own document id, so the query lists
    	// this document's direct children.
    	Uri in = DocumentsContract.buildChildDocumentsUriUsingTree(self, DocumentsContract.getDocumentId(self));
    	
    	return resolver.query(in, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, 
    			DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
    			DocumentsContract.Document.COLUMN_MIME_TYPE,
    			DocumentsContract.Document.COLUMN_LAST_MODIFIED},
    			null,null,null,signal);
    }

    private static Uri createFile(Context context, Uri parent, String displayName, String mimeType) {
        return parent;
    }
    
    private AndroidFileContent createChild(Uri parent, String documentId, String displayName, String mimeType) throws IOException {
        throw new IOException("Cannot create file");
    }
    

    protected static int queryForInt(Context context, 
    		Uri uri, String columnName, int defaultValue) {
        // The narrowing cast wraps longs outside int range; for example, 4294967297 becomes 1.
        return (int) queryForLong(context, uri, columnName, defaultValue);
    }

    static AndroidFileContent create(Context context, Uri input) {
    	// Document and tree Uris get the DocumentsContract-aware subclass. Other content Uris are
    	// named by their last path segment.
    	if (DocumentsContract.isDocumentUri(context, input) || 
        		DocumentUriChecker.isTreeUri(input)) {
        	return AndroidFileDocument.create(context, input);
        } else {
        	ContentResolver c = context.getContentResolver();
        	// getType may return null, which leaves the instance neither a file nor a directory.
        	String mimetype = c.getType(input);
        	return new AndroidFileContent(input,input.getLastPathSegment(),mimetype);
        }
    }
    
    protected static long queryForLong(Context context, 
    		Uri uri, String columnName, long defaultValue) {
    	ContentResolver c = context.getContentResolver();
        try {
            // Single-column query that returns the first row's value. defaultValue is returned
            // instead when the cursor is null or empty, or the value is SQL NULL.
            Cursor cursor = c.query(uri, new String[]{columnName},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getLong(0);
                    }
                } finally {
                    // Closed in finally, so the early return above still releases the cursor.
                    cursor.close();
                }
            }
        } catch (SecurityException ex) {
            // Ignore. There's nothing we can do about a SecurityException
            // here beyond returning the default value.
            Log.w("AlroMex",ex);
        } catch (IllegalArgumentException ex) {
            Log.w("AlroMex",ex);
        } catch (Exception ex) {
        	// Any other exception is also logged and falls back to defaultValue instead of
        	// propagating.
        	AlroMex.logWarning(ex);
        }
        return defaultValue;
    }
    
    protected static String queryForString(Context context, 
    		Uri uri, String columnName, String defaultValue) {
    	ContentResolver c = context.getContentResolver();
        try {
            // Same flow as queryForLong, but reads a string column.
            Cursor cursor = c.query(uri, new String[]{columnName},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException ex) {
            // Ignore. There's nothing we can do about a SecurityException
            // here beyond returning the default value.
            Log.w("AlroMex",ex);
        } catch (IllegalArgumentException ex) {
            Log.w("AlroMex",ex);
        } catch (Exception ex) {
        	AlroMex.logWarning(ex);
        }
        return defaultValue;
    }
    
    static Long lastModifiedDefault(Context context, Uri uri, boolean noRead) {
    	// Only IllegalStateException and IllegalArgumentException are caught and mapped to null;
    	// other runtime exceptions, such as SecurityException, propagate to the caller.
    	try {
    		ContentResolver cr = context.getContentResolver();
    		// Queries the "last_modified" column; a null cursor, no row or a NULL value all give
    		// null.
    		Cursor c = cr.query(uri, new String[] { "last_modified" }, 
    				null, null, null);
    		try {
    			if (c != null && c.moveToFirst()) {
    				if (c.isNull(0)) {
    					return null;
    				} else {
    					return c.getLong(0);
    				}
    			}
    		} finally {
    			if (c != null) {
    				c.close();
    			}
    		}
    	} catch (IllegalStateException se) {
    	} catch (IllegalArgumentException ie) {
    	}
    	return null;
    }

    @Override
    public Long lastModified(Context context) {
        return lastModifiedDefault(context, getUri(), true);
    }

    protected AndroidFileContent(Uri source, String name, String mimetype) {
    	this.uri = source;
        this.name = name;
        this.mimetype = mimetype;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    protected static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            // Checked exceptions from close are ignored, runtime ones are rethrown, and a null
            // argument does nothing.
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String toString() {
        return "Content[" + getUri() + "]";
    }

	@Override
	public AndroidFile getParent(Context context) {
		return null;
	}

	@Override
	public AndroidFile findChildByName(Context context, String name) {
		return null;
	}

	protected AndroidFileContent(Parcel in) {
        String uri = in.readString();
        // Rebuilds the fields in the same order writeToParcel wrote them.
        this.uri = uri != null ? Uri.parse(uri) : null;
        this.name = in.readString();
        this.mimetype = in.readString();
    }
	
	@Override
	public String getPathString(Context context) {
		// Reads the field directly, which gives the same result as the inherited
		// getUri().getPath().
		return uri.getPath();
	}
}
