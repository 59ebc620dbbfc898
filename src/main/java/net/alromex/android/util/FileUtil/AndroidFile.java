package net.alromex.android.util.FileUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alromex.sgf.util.CancelStatus;
import net.alromex.util.NoObfuscation;
import net.alromex.util.Tuple2;

/** Base class that encapsulates a view onto a file or data.
 * It can either be a view onto data somewhere in the internal or external
 * storage, or a view onto data obtained through a ContentProvider.
 *
 * An AndroidFile object is created via fromFile or fromUri, and then
 * used to access the file.
 */
public abstract class AndroidFile implements Parcelable, NoObfuscation {

    /** Check if this thing exists */
    public abstract boolean exists(Context context);

    /** Check if this thing is a file (as opposed to a directory) */
    public abstract boolean isFile();

    /** Check if this thing is a directory */
    public abstract boolean isDirectory();

    /** Check if we have permissions to read this thing */
    public abstract boolean canRead(Context context);

    /** Check if we have permissions to write this thing */
    public abstract boolean canWrite(Context context);

    /** Check if we can rename this thing */
    public abstract boolean canRename(Context context);
    
    /** Check if this thing can be created */
    public abstract boolean canCreate(Context context);
    
    /** Check if we can delete this thing */
    public abstract boolean canDelete(Context context);
    
    /** Return whether the thing is marked read-only */
    public abstract boolean isReadOnly(Context context);
    
    /** Return whether this file is a native file */
    public abstract boolean isNativeFile();

    /** Return the name of this file or directory */
    public abstract String getName();

    /** Return the name to display this thing in the UI */
    public String getNameForUi(Context context) {
    	return getName();
    }

    /** Return the path for this file or directory */
    public String getPathString(Context context) {
        return getUri().getPath();
    }
    
    /** Return the path to display for this file or directory in the UI */
    public String getPathForUi(Context context) {
        return getPathString(context);
    }

    /** Get an input stream for reading from this file. */
    public abstract InputStream getInputStream(Context context) throws IOException;

    /** Get an output stream for writing to this file. */
    public abstract OutputStream getOutputStream(Context context) throws IOException;
    
    /** Rename this file. Returns the new Uri, or null if it was not renamed. */
    public abstract Uri renameTo(Context context, String newName);
    
    /** Delete this file. */
    public abstract boolean delete(Context context);

    /** List all files in this directory and return them as a FileListing.
     * filter is a filter used to filter out undesired entries. */
    public final FileListing listFiles(Context context, FileFilter2 filter, CancelStatus cancel) {
        // Always uses no listener. Subclasses override listFilesStatic, not this final method.
        return listFilesStatic(context, filter, null, cancel);
    }

    /** List all files in this directory with the given callback and return them as a FileListing.
     * filter is a filter used to filter out undesired entries. */
    public FileListing listFiles(Context context, FileFilter2 filter, CancelStatus cancel, ListingCallback listener) {
        return listFilesStatic(context, filter, listener, cancel);
    }
    
    protected FileListing listFilesStatic(Context context, FileFilter2 filter, 
    		ListingCallback listener, CancelStatus cancel) {
    	// The base type lists nothing and returns null rather than an empty listing.
    	return null;
    };
    
    /** Create a child file. mimetype can be null if we don't know.
     * The base implementation cannot create files. */
    public AndroidFile createChild(Context context, String name, String mimetype) throws IOException {
    	throw new IOException("Cannot create child file");
    }
    
    /** Create a directory. The base implementation cannot create directories. */
    public AndroidFile createDirectory(Context context, String name) throws IOException {
    	throw new IOException("Cannot create directory");
    }

    /** Get the Android mimetype associated with the file */
    public String getMimetype(Context context) {
        return null;
    }

    /** Get the last modified time in ms since 1970. Return null if the
     * time is unknown */
    public Long lastModified(Context context) {
        return null;
    }
    
    /** Get the parent directory or null if none. */
    public abstract AndroidFile getParent(Context context);
    
    /** Find the child of this container with the given name. This returns null
     * if it doesn't exist. */
    public abstract AndroidFile findChildByName(Context context, String name);
    
    /** Get Uri by which this file can be identified. */
    public abstract Uri getUri();

    @Override
    public int describeContents() {
        return 0;
    }

    /** Create an AndroidFile from a request input. Will automatically
     * create the corresponding subclass of AndroidFile. */
    public static AndroidFile fromUri(Context context, Uri uri) {
        // The uri must have a scheme. getScheme() returns null for a relative Uri, and the
        // comparisons below would then throw.
        final String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("file")) {
        	return fromFile(new File(uri.getPath()));
        } else if (scheme.equalsIgnoreCase(AndroidFileAsset.SCHEMA)) {
        	return new AndroidFileAsset(context, uri);
        } else if (scheme.equalsIgnoreCase("hdb")) {
        	return new AndroidFileDb(uri);
        } else if (scheme.equalsIgnoreCase("hactardb")) {
        	return new AndroidFileHactarDb(uri);
        } else if (scheme.equalsIgnoreCase("http") || 
        		scheme.equalsIgnoreCase("https")) {
        	return new AndroidFileNet(uri);
        } else {
        	// Any scheme not matched above, including content, goes through the content factory.
        	return AndroidFileContent.create(context, uri);
        }
    }

    /** Create an AndroidFile pointer from a Java File */
    public static AndroidFile fromFile(File file) {
        return new AndroidFileNative(file);
    }

    /** Remove control characters from a name */
    public static String filterName(String name) {
        // \p{C} covers control, format, private-use, surrogate and unassigned code points. For
        // example, "a\tb" becomes "ab".
        return name.replaceAll("\\p{C}", "");
    }
    
    /**
     * Helper method to get an input stream. Equivalent to
     * AndroidFile.fromUri(context,uri).getInputStream(context).
     * @param uri Uri to get input for
     */
    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
    	AndroidFile af = fromUri(context, uri);
        return af.getInputStream(context);
    }
    
    /**
     * Helper method to get an output stream. Equivalent to
     * AndroidFile.fromUri(context,uri).getOutputStream(context).
     * @param uri Uri to get output for
     */
    public static OutputStream getOutputStream(Context context, Uri uri) throws IOException {
    	AndroidFile af = fromUri(context, uri);
        return af.getOutputStream(context);
    }
    
    /**
     * Helper method to get the last modified time. Content Uris are
     * queried directly, others use AndroidFile.fromUri(context,uri).lastModified(context).
     * @param uri Uri to get the time for
     */
    public static Long getLastModified(Context context, Uri uri, boolean noRead) {
    	// The match is case-sensitive, unlike fromUri. A scheme of "CONTENT" goes through fromUri
    	// instead.
    	if (uri.getScheme().equals("content")) {
    		return AndroidFileContent.lastModifiedDefault(context, uri, noRead);
    	}
    	AndroidFile af = fromUri(context, uri);
    	return af.lastModified(context);
    }
    
    /**
     * Helper method to create a new file and get its output stream. 
     * @param dir Uri of the file, or of the directory when a prefix is given
     */
    public static Tuple2<OutputStream,Uri> createFromUri(Context context, Uri dir, String prefix, String suffix) throws IOException {
    	// With no prefix, dir names the target file itself and is opened for writing directly.
    	if (prefix == null) {
    		AndroidFile af = fromUri(context,dir);
        	OutputStream os = af.getOutputStream(context);
        	return new Tuple2<OutputStream,Uri>(os,af.getUri());
    	}
    	
        // With a prefix, dir is the directory in which a new file is created.
        return net.alromex.android.util.FileUtil.AndroidFileDb.createNewExtFile(
                    context, dir, prefix, suffix);
    }

    /** Check if the given file is read/writable */
    public static boolean isExistingWritable(Context context, Uri uri) {
    	final String scheme = uri.getScheme();
    	// Assets, hactardb and network Uris are read-only no matter which permissions are held.
    	if (scheme.equalsIgnoreCase(AndroidFileAsset.SCHEMA)) {
    		return false;
    	} else if (scheme.equalsIgnoreCase("hactardb")) {
    		return false;
    	} else if (scheme.equalsIgnoreCase("http") || 
        		scheme.equalsIgnoreCase("https")) {
        	return false;
        } else if (scheme.equalsIgnoreCase("hdb")) {
        	return AndroidFile.fromUri(context, uri).canWrite(context);
        } else {
            try {
        		ContentResolver cr = context.getContentResolver();
        		// Opening for read and then for write confirms both access rights. The Uri must
        		// already exist.
        		InputStream is = cr.openInputStream(uri);
        		is.close();
        		// The "wa" mode opens for appending, so the check does not truncate existing
        		// content.
        		OutputStream out = cr.openOutputStream(uri, "wa");
        		out.close();
        		return true;
        	} catch (SecurityException se) {
        		//uri is not readable/writable
        		return false;
        	} catch (IllegalArgumentException se) {
        		return false;
        	} catch (IllegalStateException se) {
        		return false;
        	} catch (IOException ie) {
        		return false;
            }
        }
    }

    /**
     * Unwraps one level only. An IOException nested deeper is wrapped, not returned.
     */
    protected static IOException toIOException(Throwable what) {
    	if (what instanceof IOException) {
    		return (IOException)what;
    	}
    	Throwable t = what.getCause();
    	if (t instanceof IOException) {
    		return (IOException)t;
    	}
        return new IOException(what);
    }

    protected AndroidFile() {
    }
}
