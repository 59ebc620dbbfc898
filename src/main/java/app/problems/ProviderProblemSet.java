/*
 * Stores a collection's problems and their progress as rows of the tsumegos content provider
 * table, keyed by collection_id and name. saveCollection inserts or updates the collection row
 * itself. replaceAll inserts or updates each problem's SGF, load reads the rows back as problems
 * with their statistics, and saveProblem writes the statistics of one row. getUri resolves a
 * problem name to its row URI, and clear removes this collection's problem rows.
 */
package app.problems;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import net.alromex.android.AlroMex;
import net.alromex.android.content.SgfContract;
import net.alromex.android.util.BundleUtil;
import net.alromex.protocols.json.tsumego.TsumegoCollectionInfo;
import net.alromex.protocols.json.tsumego.TsumegoInfo;

public class ProviderProblemSet extends TsumegoCollectionStore {
	private long collectionId;
	private String title;

	public ProviderProblemSet(long id, String title) {
		collectionId = id;
		this.title = title;
	}

	/**
	 * Add or update collection.
	 * @param context context to send the queries
	 * @param info collection info
	 * @param source collection source
	 * @param found null or URI of already installed collection
	 * @return URI of the inserted or updated collection in the database
	 */
	public static Uri saveCollection(Context context, TsumegoCollectionInfo info,
		int source, Uri found) {
		ContentResolver resolver = context.getContentResolver();

		// When found is set, the row is updated and keeps its existing source and state_dir; those
		// two columns are written only on insert.
		ContentValues cv = TsumegoCollectionStore.toContentValues(info);
		Uri uri = null;
		if (found != null) {
			resolver.update(found, cv, null, null);
			uri = found;
		} else {
			cv.put("collection_source", source);
			cv.put("state_dir", "");
			uri = resolver.insert(SgfContract.TsumegoCollectionsContract.CONTENT_URI, cv);
		}
		return uri;
	}

	@Override
	public void clear() {
		// Deletes only this collection's problem rows; the collection row is left in place.
		AlroMex.getContext().getContentResolver().delete(SgfContract.TsumegosContract.CONTENT_URI,
				"collection_id=?",
				new String[]{collectionIdString()});
	}

	@Override
	public Uri getUri(String sgfName) {
		ContentResolver resolver = AlroMex.getContext().getContentResolver();
		Cursor c = resolver.query(SgfContract.TsumegosContract.CONTENT_URI, new String[]{BaseColumns._ID},
				"collection_id=? AND name=?",
				new String[]{collectionIdString(), sgfName}, null
				);
		// A null cursor returns null, the same result as finding no match.
		if (c == null) {
			return null;
		}
		Uri result = null;
		// Only the first matching row is used; its URI is built by appending the row _ID to the
		// table URI.
		if (c.moveToNext()) {
			result = Uri.parse(SgfContract.TsumegosContract.CONTENT_URI + "/" + c.getLong(0));
		}
		c.close();
		return result;
	}

	@Override
	public void replaceAll(Context context, List<TsumegoInfo> tsumegoList) {
		ContentResolver resolver = context.getContentResolver();

		// Each problem is looked up by collection and id, then updated in place or inserted. Rows
		// whose names are not in the list are left untouched.
		for (TsumegoInfo info : tsumegoList) {
			ContentValues values = new ContentValues();
			values.put("collection_id", collectionIdString());
			values.put("name", info.getId());
			values.put("_display_name", info.getName());
			values.put("sgf", info.getSgf());

			Uri existing = BundleUtil.findUri(context,
					SgfContract.TsumegosContract.CONTENT_URI, "collection_id=? AND name=?",
					new String[]{collectionIdString(), info.getId()});

			if (existing != null) {
				resolver.update(existing, values, null, null);
			} else {
				resolver.insert(SgfContract.TsumegosContract.CONTENT_URI, values);
			}
		}
	}

	@Override
	public LinkedHashMap<String, TsumegoProblem> load() throws IOException {
		ContentResolver resolver = AlroMex.getContext().getContentResolver();

		LinkedHashMap<String, TsumegoProblem> stats = new LinkedHashMap<>();
		Cursor c = null;

		try {
			c = resolver.query(SgfContract.TsumegosContract.CONTENT_URI, SgfContract.TsumegosContract.PROJECTION,
					"collection_id=?",
					new String[]{collectionIdString()}, "name");

			// A null cursor is raised as an error rather than read as an empty collection.
			if (c == null) {
				throw new IOException("Internal error: Cannot read tsumego sgf " +
						collectionId);
			}

			// Columns are read by position in PROJECTION: 2 is the name and 5 to 8 are the
			// statistics.
			while (c.moveToNext()) {
				String id = c.getString(2); // name
				TsumegoProblem problem = new TsumegoProblem(id);

				problem.setVisited(c.getInt(5));
				problem.setSolved(c.getInt(6));
				problem.setSolvedHints(c.getInt(7));
				problem.setLastVisit(c.getInt(8));

				// Rows are sorted by name, so the map iterates alphabetically; a repeated name
				// keeps the last row read.
				stats.put(id, problem);
			}

		} finally {
			if (c != null) c.close();
		}

		return stats;
	}

	@Override
	public void saveProblem(TsumegoProblem problem) {
		ContentResolver resolver = AlroMex.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("visited", problem.getVisited());
		values.put("solved", problem.getSolved());
		values.put("solved_hints", problem.getSolvedHints());
		values.put("last_visit", problem.getLastVisit());

		// Matches by collection and name; if no row matches, nothing is written and no error is
		// raised.
		resolver.update(SgfContract.TsumegosContract.CONTENT_URI, values,
				"collection_id=? AND name=?",
				new String[]{collectionIdString(), problem.getName()});
	}

	/**
	 * The collection id is passed as a string because selection arguments are strings.
	 */
	private String collectionIdString() {
		return Long.toString(collectionId);
	}
}
