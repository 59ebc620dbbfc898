/*
 * Exposes the GameDatabase tables for collections, levels, games, tsumego collections and tsumego
 * SGF records through content URIs, and serves SGF data as files or streams. A static UriMatcher
 * turns each URI into an integer code, and every operation switches on that code. Each table has a
 * directory code and an item code one higher. The directory case clears the single-record state
 * and falls through to the item case, so both share the table name. Query, insert, update and
 * delete all open the database through the helper set in onCreate. Writes notify observers of the
 * URI, and query cursors register for those notifications.
 */
package net.alromex.android.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import net.alromex.util.CopyStream;

import app.sgf.GameDatabase;

public class Provider extends ContentProvider {
	
	/**
	 * Set in onCreate and read only through getDBHelper, so every operation depends on onCreate
	 * having run first.
	 */
	private GameDatabase dbHelper;
	/**
	 * Shared by all instances; an unmatched URI yields NO_MATCH (-1), which every switch below
	 * sends to its default branch and an IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// Match codes used by all operations of this provider
	static {
		String AUTHORITY = SgfContract.AUTHORITY;
		// "#" accepts only a numeric segment, so an item URI such as levels/abc matches nothing
		// and is rejected.
		uriMatcher.addURI(AUTHORITY, "levelCollections", 3);
		uriMatcher.addURI(AUTHORITY, "levelCollections/#", 4);
		uriMatcher.addURI(AUTHORITY, "levels", 5);
		uriMatcher.addURI(AUTHORITY, "levels/#", 6);
		uriMatcher.addURI(AUTHORITY, "games", 7);
		uriMatcher.addURI(AUTHORITY, "games/#", 8);
		// "*" accepts any single segment; openSgfByUuid checks later that it parses as a UUID.
		uriMatcher.addURI(AUTHORITY, "gameSGF/*", 9);
        uriMatcher.addURI(AUTHORITY, "tsumegoCollections", 10);
        uriMatcher.addURI(AUTHORITY, "tsumegoCollections/#", 11);
        uriMatcher.addURI(AUTHORITY, "tsumegos", 12);
        uriMatcher.addURI(AUTHORITY, "tsumegos/#", 13);
	}
	
	private GameDatabase getDBHelper() {
		return dbHelper;
	}
	
	public static boolean mimeTypeMatches(String mimeType, String mimeTypeFilter) {
		int fl = mimeTypeFilter.length();
		if(fl == 3 && mimeTypeFilter.equals("*/*"))
			return true;
		int sep = mimeTypeFilter.indexOf('/');
		// A filter with no slash, or with a slash at index 0, can never match.
		if(sep <= 0)
			return false;
		if(fl == sep+2 && mimeTypeFilter.charAt(sep + 1) == '*')
			if(mimeTypeFilter.regionMatches(0, mimeType, 0, sep + 1))
				return true;
		return mimeTypeFilter.equals(mimeType);
	}

	private Cursor queryTable(int queryType, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		String table, singleSelection;
		String defaultOrder;
		singleSelection = "_id = ";
		boolean isSingleRecord = true;
		switch(queryType) {
		case 3:
			singleSelection = null;
			isSingleRecord = false;
		case 4:
			table = "collections";
			defaultOrder = "collid COLLATE NOCASE ASC";
			break;
		case 5:
			singleSelection = null;
			isSingleRecord = false;
		case 6:
			table = "levels";
			defaultOrder = "level ASC";
			break;
		case 7:
			singleSelection = null;
			isSingleRecord = false;
		case 8:
			table = "games";
			defaultOrder = "updated DESC";
			break;
        case 10:
            singleSelection = null;
            isSingleRecord = false;
        case 11:
            table = "tsumego_collections";
            defaultOrder = "internal_id ASC";
            break;
        case 12:
            singleSelection = null;
            isSingleRecord = false;
        case 13:
            table = "tsumego_sgf";
            defaultOrder = "name ASC";
            break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		// The id comes from the last path segment, which the "#" pattern has already limited to
		// digits.
		if(isSingleRecord) {
			singleSelection += uri.getLastPathSegment();
			qb.appendWhere(singleSelection);
		}
		// Null and empty both fall back to the per-table order; for example, games come newest
		// "updated" first.
		if(sortOrder == null || sortOrder.length() == 0) {
			sortOrder = defaultOrder;
		}
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the notifyChange calls made by insert, update and delete for this URI reach
		// observers of the returned cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Supports collections, levels and both tsumego tables; games URIs reach the default branch
	 * and throw. Returns the number of rows removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int matchType = uriMatcher.match(uri);
		String table = null, whereClause = null;
		boolean isSingleRecord = true;
		switch(matchType) {
		case 3:
			isSingleRecord = false;
		case 4:
			table = "collections";
			break;
		case 5:
			isSingleRecord = false;
		case 6:
			table = "levels";
			break;
        case 10:
            isSingleRecord = false;
        case 11:
            table = "tsumego_collections";
            break;
        case 12:
            isSingleRecord = false;
        case 13:
            table = "tsumego_sgf";
            break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// For an item URI, the caller's selection is wrapped in parentheses and ANDed with the id.
		// For example, tsumegos/7 with "name=?" becomes "_id=7 and (name=?)". A directory URI with
		// no selection passes a null WHERE, which SQLiteDatabase.delete treats as every row of the
		// table.
		if(isSingleRecord) {
			String id = uri.getLastPathSegment();
			whereClause = "_id=" + id;
		}
		if(!TextUtils.isEmpty(selection)) {
			if(whereClause == null)
				whereClause = selection;
			else
				whereClause = whereClause + " and (" + selection + ")";
		}
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		int num = db.delete(table, whereClause, selectionArgs);
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		switch (uriMatcher.match(uri)) {
        case 10:
        case 11:
        case 12:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:	
			return null;
		case 13:
            if(mimeTypeMatches("application/x-go-sgf", mimeTypeFilter))
                return new String[] { "application/x-go-sgf" };
            return null;
		case 9:
			if(mimeTypeMatches("application/x-go-sgf", mimeTypeFilter)) {
				return new String[] { "application/x-go-sgf" };
			}
			return null;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Data type(s) supported by this provider for a given URI
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 3:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.net.alromex.hactar.levelCollections";
		case 4:
			return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.net.alromex.hactar.levelCollection";
		case 5:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.net.alromex.hactar.levels";
		case 6:
			return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.net.alromex.hactar.level";
		case 7:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.net.alromex.hactar.games";
		case 8:	
			return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.net.alromex.hactar.games";
        case 10:
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.net.alromex.hactar.tsumegoCollections";
        case 11:
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.net.alromex.hactar.tsumegoCollection";
        case 12:
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.net.alromex.hactar.tsumegoSgfs";
        case 13:
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.net.alromex.hactar.tsumegoSgf";
		// gameSGF URIs are served only through openFile and have no cursor type.
		case 9:
			return null;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int matchType = uriMatcher.match(uri);
		long id;
		String table;
		switch (matchType) {
		case 3:
			table = "collections";
			break;
		case 5:
			table = "levels";
			break;
        case 10:
            table = "tsumego_collections";
            break;
        case 12:
            table = "tsumego_sgf";
            break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		id = db.insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}


	@Override
	public boolean onCreate() {
		// Always reports success; database errors surface later, in the individual operations.
		dbHelper = GameDatabase.getInstanceFor(getContext());
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
        // Unsupported codes throw IllegalArgumentException rather than FileNotFoundException.
        int matchType = uriMatcher.match(uri);
        switch(matchType) {
        case 9:
            return openSgfByUuid(uri, mode);
        case 13:
            return pipeSgfStream(uri, mode);
        default:
            throw new IllegalArgumentException("Uri not file " + uri);
        }
	}

	/**
	 * Expects exactly two segments, "gameSGF/<uuid>". The mode is ignored and the file is always
	 * opened read-only. A FileNotFoundException from ParcelFileDescriptor.open propagates to the
	 * caller.
	 */
	private ParcelFileDescriptor openSgfByUuid(Uri uri, String mode) throws FileNotFoundException {
		if(uri.getPathSegments().size() != 2)
			throw new IllegalArgumentException("Wrong number of segments " + uri);
		UUID id;
		try {
			// UUID.fromString rejects malformed text with IllegalArgumentException, which is
			// rethrown with the URI in the message.
			id = UUID.fromString(uri.getLastPathSegment());
		} catch (NullPointerException | IllegalArgumentException e) {
			throw new IllegalArgumentException("UUID not valid " + uri);
		}
		return ParcelFileDescriptor.open(GameDatabase.gameFile(getContext(), id), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	/**
	 * Serves one tsumego_sgf row's "sgf" blob through a pipe. createPipe returns the read end at
	 * index 0 and the write end at index 1. In read mode a thread writes the blob into index 1
	 * while the caller gets index 0. In write mode the caller gets index 1 and a thread drains
	 * index 0 into the row. The method returns before the thread finishes.
	 */
	private ParcelFileDescriptor pipeSgfStream(final Uri uri, String mode) throws FileNotFoundException {
		if(uri.getPathSegments().size() != 2)
			throw new IllegalArgumentException("Wrong number of segments " + uri);
		// Any mode without "w", such as "r", counts as reading; a mode containing "a" is refused
		// before any pipe is made.
		final boolean reading = !mode.contains("w");
		if(mode.contains("a"))
			throw new FileNotFoundException();
		// Rejects ids that are not numeric
		Long.parseLong(uri.getLastPathSegment());
		final ParcelFileDescriptor[] pipes;
		try {
			pipes = ParcelFileDescriptor.createPipe();
		} catch (IOException e1) {
			throw new FileNotFoundException();
		}
		if(reading) {
			Runnable readChild = new Runnable() {

				@SuppressWarnings("resource")
				@Override
				public void run() {
					ParcelFileDescriptor.AutoCloseOutputStream outStream = null;
					try {
						outStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1]);
						GameDatabase dbHelper = getDBHelper();
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						Cursor cursor = db.query("tsumego_sgf", new String[]{ "sgf" },
								"_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
						ByteArrayInputStream inStream = null;
						// Only the first row is used. A missing row or a null blob throws
						// FileNotFoundException, which the catch below handles by closing the
						// write end, so the reader sees an empty stream.
						if(cursor.moveToNext()) {
							byte[] blob = cursor.getBlob(0);
							if(blob != null)
								inStream = new ByteArrayInputStream(blob);
						}
						cursor.close();
						if(inStream == null)
							throw new FileNotFoundException();
						CopyStream.copyAndClose(inStream, outStream);
					} catch (IOException e) {
						if(outStream != null) {
							try {
								outStream.close();
							} catch (IOException e1) {
							}
						}
					}					
				}								
			};
			new Thread(readChild).start();
		} else {
			Runnable writeChild = new Runnable() {

				@SuppressWarnings("resource")
				@Override
				public void run() {
					ParcelFileDescriptor.AutoCloseInputStream inStream = null;
					try {
						inStream = new ParcelFileDescriptor.AutoCloseInputStream(pipes[0]);
						// Everything the caller writes is buffered in memory first, and the row is
						// updated in a single call afterwards.
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						CopyStream.copyAndClose(inStream, outStream);
						byte[] bytes = outStream.toByteArray();
						ContentValues row = new ContentValues();
						row.put("sgf", bytes);
						GameDatabase dbHelper = getDBHelper();
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Updates only an existing row; an unknown id changes zero rows and adds
						// nothing.
						db.update("tsumego_sgf", row, "_id=?", new String[]{uri.getLastPathSegment()});
					} catch(IOException e) {
						// On a read failure nothing is stored, and the row keeps its previous
						// blob.
						Log.w("AlroMex", "Error writing tsumego " + String.valueOf(uri));
						if(inStream != null) {
							try {
								inStream.close();
							} catch (IOException e1) {
							}
						}
					}
				}
			};
			new Thread(writeChild).start();
		}
		
		// Gives the caller the end opposite to the one the background thread uses.
		return pipes[reading ? 0 : 1];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Every table code, whether directory or item, goes to queryTable; gameSGF (9) is not
		// queryable and reaches the default branch.
		int matchType = uriMatcher.match(uri);

		switch (matchType) {
        case 10:
        case 11:
        case 12:
        case 13:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:			
			return queryTable(matchType, uri, projection, selection, selectionArgs, sortOrder);
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int matchType = uriMatcher.match(uri);
		boolean isSingleRecord = true;
		String where = null;
		String table;
		switch (matchType) {
		case 3:
			isSingleRecord = false;
		case 4:
			table = "collections";
			break;
		case 5:
			isSingleRecord = false;
		case 6:
			table = "levels";
			break;
        case 10:
            isSingleRecord = false;
        case 11:
            table = "tsumego_collections";
            break;
        case 12:
            isSingleRecord = false;
        case 13:
            table = "tsumego_sgf";
            break;
        default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		if(isSingleRecord) {
			String id = uri.getLastPathSegment();
			where = "_id=" + id;
		}
		if(!TextUtils.isEmpty(selection)) {
			if(where == null)
				where = selection;
			else
				where = where + " and (" + selection + ")";
		}
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		int num = db.update(table, values, where, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}	
}
