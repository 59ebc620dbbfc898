/*
 * Helpers around AndroidFile for SGF game files: .sgf name handling, names built from URIs and
 * from game headers, writing an SGFFile into a new child, and delete, rename and path lookups. Db
 * files and the external files they reference are handled as pairs: delete and rename resolve both
 * sides and keep the level records in the document store, reached through getDataStore, in step
 * with the external file's URI. toDbFile and resolveFile wrap other files into a db reference and,
 * where the parent exists, create its db entry.
 */
package app.sgf;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.alromex.android.datastore.SgfDbStoreProvider;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.AndroidFileContent;
import net.alromex.android.util.FileUtil.AndroidFileDb;
import net.alromex.android.util.FileUtil.AndroidFileDocument;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.property.ValueInfo;

/**
 * Utility class for acting on android SGF files.
 */
public class SgfFiles {
	private static String[] WWW_PREFIXES = {"www."};
	private static String[] DOMAIN_SUFFIXES = {".org", ".com", ".net"};

	public static boolean isSgfName(String name) {
		// The check ignores case, so "GAME.SGF" counts as an SGF name.
		return name.toLowerCase().endsWith(".sgf");
	}

	public static String stripSgfExtension(String name) {
		// Cuts the last 4 characters, which are ".sgf" in any case, e.g. "a.SGF" becomes "a".
		return isSgfName(name) ? name.substring(0, name.length()-4) : name;
	}

	public static String appendSgfExtension(String name) {
		// Names already ending in .sgf in any case are kept as they are, so the extension is never
		// doubled.
		return isSgfName(name) ? name : name + ".sgf";
	}

	public static String uriToFileName(Uri uri) {
		String host = stripPrefix(uri.getHost(), WWW_PREFIXES);
		String domain = stripSuffix(host, DOMAIN_SUFFIXES);
		return domain.replace(".", "_") + "-" + uri.getLastPathSegment();
	}

	private static String stripSuffix(String hostname, String[] suffixes) {
		// Each suffix is tested in order against the already shortened name, so a host ending
		// ".net.com" loses ".com" and then ".net".
		for (String suffix : suffixes) {
			if (hostname.endsWith(suffix)) {
				hostname = hostname.substring(0, hostname.length() - suffix.length());
			}
		}
		return hostname;
	}

	public static boolean deleteDbFile(Context context, AndroidFile file) {
		// Only db-backed files are deleted here; any other AndroidFile gives false and is left
		// untouched.
		if (!(file instanceof AndroidFileDb)) {
			return false;
		}
		return file.delete(context);
	}

	private static String stripPrefix(String hostname, String[] prefixes) {
		for (String prefix : prefixes) {
			if (hostname.startsWith(prefix)) {
				return hostname.substring(prefix.length());
			}
		}
		return hostname;
	}

	/**
	 * Build default file name for saving a game from the current date
	 * and the player names.
	 * @param info header info containing player names
	 * @param dirName name returned when there is no header info
	 * @return file name with sgf extension
	 */
	public static String defaultFileName(ValueInfo info, String dirName) {
		if (info == null) {
			return dirName;
		}

		String player1 = info.getBlackPlayer();
		String player2 = info.getWhitePlayer();

		player1 = player1.trim();
		player2 = player2.trim();

		// With both names blank the name carries the time down to the second, so saves in
		// different seconds get different names.
		if (player1.isEmpty() && player2.isEmpty()) {
			DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
			return dateTimeFormat.format(new Date()) + ".sgf";
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Both names give "date black - white.sgf"; with just one name, only that name follows the
		// date.
		if (!player1.isEmpty() && !player2.isEmpty()) {
			return dateFormat.format(new Date()) + " " + player1 + " - " + player2 + ".sgf";
		}
		return dateFormat.format(new Date()) + " " +
				(player1.isEmpty() ? player2 : player1) + ".sgf";
	}

	/**
	 * Creates new file in the directory, writes
	 * SGF file into it and returns the created file.
	 */
	public static AndroidFile saveSgfFile(Context context, AndroidFile parent, String name,
										  SGFFile sgfFile) throws IOException {
		// The child is created with the SGF MIME type; try-with-resources closes the stream even
		// when write throws, and the IOException reaches the caller.
		AndroidFile file = parent.createChild(context, name, "application/x-go-sgf");
		try (OutputStream fileOutput = file.getOutputStream(context)) {
			sgfFile.write(fileOutput);
		}
		return file;
	}

	public static AndroidFile resolveFile(Context context, AndroidFile parent, String name) {
		AndroidFile file = toDbFile(context, parent, parent.getName(), name);
		if (file instanceof AndroidFileDb) {
			// A db entry is created only when the parent exists and the file does not, so an
			// existing entry is not created again.
			if (parent.exists(context) && !file.exists(context)) {
				((AndroidFileDb) file).createDbEntry(context);
			}
		}
		return file;
	}

	/**
	 * Returns db files and non-document content files as they are,
	 * other files are wrapped into a db file reference.
	 */
	public static AndroidFile toDbFile(Context context,
								                AndroidFile file, String name, String mimeType) {
		// Db files and content files that are not documents come back as they are; documents and
		// all other files become an external file reference.
		if (file instanceof AndroidFileDb) {
			return file;
		}
		if (file instanceof AndroidFileContent && !(file instanceof AndroidFileDocument)) {
			return file;
		}
		return AndroidFileDb.createExtFileRef(context, file, name, mimeType);
	}

	public static boolean deleteFile(Context context, AndroidFile file) {
		AndroidFileDb dbFile;
		// A db file is split into itself and the external file it points to; for any other file,
		// readExtProxy looks up its db proxy, which may be null.
		if (file instanceof AndroidFileDb) {
			dbFile = (AndroidFileDb) file;
			file = dbFile.getExtFile(context);
		} else {
			dbFile = AndroidFileDb.readExtProxy(context, file);
		}

		// With an external file, its record is looked up by URI before the file is deleted and
		// only that delete decides the result; the db file is deleted only when there is no
		// external file, and with neither the result is false.
		if (file != null) {
			deleteRecord(context, file.getUri());
			if (!file.delete(context)) {
				return false;
			}
		} else if (dbFile != null) {
			return dbFile.delete(context);
		} else {
			return false;
		}
		return true;
	}

	private static int deleteRecord(Context context, Uri uri) {
		// Returns 0 when no level is stored under the URI string, else countSolvedLevels for that
		// level's row.
		LevelRecord level = getDataStore().findLevelByName(uri.toString());
		if (level == null) {
			return 0;
		}
		return getDataStore().countSolvedLevels(level.rowId);
	}

	public static String getParentName(Context context, AndroidFile file) {
		AndroidFile baseFile;
		if (file instanceof AndroidFileDb) {
			AndroidFileDb dbFile = (AndroidFileDb) file;
			baseFile = dbFile.getExtFile(context);
		} else {
			baseFile = file;
		}
		// A db file takes the parent of its external file; null comes back when there is no
		// external file or it has no parent.
		AndroidFile parent = baseFile != null ? baseFile.getParent(context) : null;
		return parent != null ? parent.getNameForUi(context) : null;
	}

	public static boolean renameFile(Context context, AndroidFile file, String name) {
		AndroidFileDb dbFile;
		if (file instanceof AndroidFileDb) {
			dbFile = (AndroidFileDb) file;
			file = dbFile.getExtFile(context);
		} else {
			dbFile = AndroidFileDb.readExtProxy(context, file);
		}
		// The result is true if either the external rename or the db rename returns a non-null
		// URI.
		boolean result = false;
		Uri oldUri = null;
		Uri newUri = null;

		if (file != null) {
			// The old URI is read before renaming because the record is found under it afterwards.
			oldUri = file.getUri();
			newUri = file.renameTo(context, name);
			result |= (newUri != null);
		}
		if (dbFile != null) {
			result |= (dbFile.renameTo(context, name) != null);
			// Records move only when both the db file and a renamed external file exist.
			if (newUri != null) {
				moveRecord(context, oldUri, newUri);
			}
		}
		return result;
	}

	private static void moveRecord(Context context, Uri oldUri, Uri newUri) {
		// Nothing happens when no level is stored under the old URI; if one already exists under
		// the new URI, countSolvedLevels runs on the old row instead, otherwise the old level's
		// state is updated to the new URI string.
		LevelRecord level = getDataStore().findLevelByName(oldUri.toString());
		if (level == null) {
			return;
		}
		LevelRecord existingLevel = getDataStore().findLevelByName(newUri.toString());
		if (existingLevel != null) {
			getDataStore().countSolvedLevels(level.rowId);
		} else {
			getDataStore().updateLevelState(level.rowId, newUri.toString());
		}
	}

	public static AndroidFile getWritableFile(Context context, AndroidFile file) {
		// Writable documents are returned as is; read-only documents and any other file fall back
		// to the default file of StorageLocationsViewModel.
		if (file instanceof AndroidFileDocument && !file.isReadOnly(context)) {
			return file;
		}
		return StorageLocationsViewModel.getInstance().getDefaultFile();
	}

	private static GameStore getDataStore() {
		// The store is looked up through the provider on each call rather than held in a field.
		return SgfDbStoreProvider.getStore().getDocumentStore();
	}

	public static String getFileName(Context context, AndroidFile file) {
		return file.getName();
	}

	public static String getNameFromUri(Context context, Uri sgfFileUri) {
		// Builds an AndroidFile from the URI and returns the name it shows in the UI.
		return getUiName(context, AndroidFile.fromUri(context, sgfFileUri));
	}

	public static String getUiName(Context context, AndroidFile file) {
		return file.getNameForUi(context);
	}

	public static String getPathFromUri(Context context, Uri uri) {
		// Builds an AndroidFile from the URI and returns its path as shown in the UI.
		return getPathForUi(context, AndroidFile.fromUri(context, uri));
	}

	public static String getPathForUi(Context context, AndroidFile file) {
		return file.getPathForUi(context);
	}
}
