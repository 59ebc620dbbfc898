/*
 * Defines the problem storage that TsumegoCollection relies on. load returns problems keyed by
 * name in a LinkedHashMap whose order drives keyAt, getIndex and selection, and toContentValues
 * turns collection info into provider column values.
 */
package app.problems;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import net.alromex.protocols.json.tsumego.TsumegoCollectionInfo;
import net.alromex.protocols.json.tsumego.TsumegoInfo;

public abstract class TsumegoCollectionStore {

	public abstract LinkedHashMap<String, TsumegoProblem> load() throws IOException;

	public abstract Uri getUri(String key);

	public abstract void clear();

	public abstract void replaceAll(Context ctx, List<TsumegoInfo> problemList);

	public abstract void saveProblem(TsumegoProblem p);

	/**
	 * Server id and version are written only when an id exists, and longinfo only when present;
	 * the three random flags are stored as "1" or "0".
	 */
	protected static ContentValues toContentValues(TsumegoCollectionInfo s) {
		ContentValues values = new ContentValues();
		if (s.getId() != null) {
			values.put("server_id", s.getId());
			values.put("server_version", s.getVersion());
		}
		values.put("name", s.getTitle());
		values.put("details", s.getDesc());
		if (s.getLongInfo() != null) {
			values.put("longinfo", s.getLongInfo());
		}
		values.put("internal_id", s.getInternalId());
		values.put("category", s.getCategory());
		values.put("rotate", s.isRandomRotation() ? "1" : "0");
		values.put("swap_color", s.isRandomColor() ? "1" : "0");
		values.put("swap_color_text", s.isRandomColorTextEdit() ? "1" : "0");
		return values;
	}

}
