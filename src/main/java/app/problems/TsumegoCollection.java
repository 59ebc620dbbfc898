/*
 * Holds one tsumego collection's problems and the player's progress through them, with collection
 * metadata in a content-provider row and the problems in a TsumegoCollectionStore. get() returns
 * one cached instance per URI, and construction runs loadFromStore, which reads the row and
 * creates the store, before reload fills the problem map. Each visit stamps a problem with the
 * next value of maxSequence. Next/previous navigation, the current problem and weighted random
 * choice all work from those stamps. Progress is saved through the store and mirrored as counts,
 * current key and rotation on the collection row.
 */
package app.problems;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import net.alromex.android.AlroMex;
import net.alromex.android.content.SgfContract.TsumegoCollectionsContract;
import net.alromex.android.net.EventManagement;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.protocols.json.tsumego.TsumegoInfo;
import net.alromex.sgf.Game;
import net.alromex.tsumego.TsumegoLogic;

/**
 * 	Helper class for tsumego collection persistence.
 *
 */
public class TsumegoCollection {

	/**
	 * Soft references let unused collections be garbage collected, after which get() builds a new
	 * one; all access is synchronized on the map.
	 */
	private static final HashMap<Object, SoftReference<TsumegoCollection>> instances =
			new HashMap<Object, SoftReference<TsumegoCollection>>();
	
	private final Uri uri;
	
	private TsumegoCollectionStore store;
	
	private CharSequence title;
	
	private CharSequence details;
	
	private int category = 0;
	
	private LinkedHashMap<String, TsumegoProblem> problems;
	
	private int maxSequence;

	private String current;
	
	private int rotation;
	
	private boolean rndRotation = true;
	
	private boolean rndColor = true;
	
	private boolean rndColorText = false;
	
	private Random rnd = new SecureRandom();

	private final ContentObserver observer;
	
	/**
	 * Calls loadFromStore with update true, so title, details, category and the random flags are
	 * re-read while current and rotation are kept. Starting a thread and then joining it makes
	 * onChange return only after that reload has finished.
	 */
	class CollectionObserver extends ContentObserver {
		
		
		Context context;
		
		public CollectionObserver(Context context, Handler handler) {
			super(handler);
			this.context = context.getApplicationContext();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Thread thread = new Thread() {
				public void run() {
					try {
						TsumegoCollection.this.loadFromStore(context, false, true);
					} catch (IOException e) {
						// IGNORE
					}
				}
			};
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// IGNORE
			}
		}
		
	}

	/**
	 * loadFromStore must run first because it creates store, which reload needs; the observer
	 * exists before either so loadFromStore can register it.
	 */
	private TsumegoCollection(Context ctx, Uri uri) throws IOException {
		this.uri = uri;
		this.observer = new CollectionObserver(ctx, null);
		loadFromStore(ctx, true, false);
		reload();
	}

	/**
	 * Raises maxSequence to the largest lastVisit and never lowers it, so new visits number after
	 * existing ones: stamps 3, 7 and 12 with maxSequence 0 give 12, and the next visit gets 13.
	 */
	private void reload() throws IOException {
		problems = store.load();
		int xmax = maxSequence;
		for (TsumegoProblem p: problems.values()) {
			xmax = Math.max(xmax, p.getLastVisit());
		}
		this.maxSequence = xmax;
		if (current != null && !problems.containsKey(current)) {
			current = null;
		}
	}

	static int readCategory(Context ctx, Cursor c) {
		return ! c.isNull(6) ? c.getInt(6) : 0;
	}
	
	static int readType(Context ctx, Cursor c) {
		return ! c.isNull(2) ? c.getInt(2) : 0;
	}

	/**
	 * Returns columns 15, 16 and 17 in that order, each 0 when null; the adapter divides by index
	 * 0 only after checking it against 0.
	 */
	static int[] readCounts(Context ctx, Cursor c) {
		int[] out = new int[3];
		if (! c.isNull(15)) {
			out[0] = c.getInt(15);
		}
		if (! c.isNull(16)) {
			out[1] = c.getInt(16);
		}
		if (! c.isNull(17)) {
			out[2] = c.getInt(17);
		}
		return out;
	}

	/**
	 * Known types get a localized title matched on the type modulo 100, so type 101 reads like
	 * type 1; any other type, including a null column, uses the name text from column 3.
	 */
	static CharSequence readTitle(Context ctx, Cursor c) {
		int ttype = 0;
		if (! c.isNull(2)) {
			ttype = c.getInt(2) % 100;
		}
		switch (ttype) {
		case 1: return ctx.getText(R.string.tsumego_type_ld);
		case 2: return ctx.getText(R.string.tsumego_type_bestmove);
		case 3: return ctx.getText(R.string.tsumego_type_connect_capture);
		case 4: return ctx.getText(R.string.tsumego_type_tesuji);
		case 5: return ctx.getText(R.string.tsumego_type_edgame);
		default: return c.getString(3);
		}
	}
	
	/**
	 * Same type mapping as readTitle, except that category 20 selects a separate beginner text for
	 * types 1 and 5; other types use column 4.
	 */
	static CharSequence readDetails(Context ctx, Cursor c) {
		int ttype = readType(ctx, c) % 100;
		int cat = TsumegoCollection.readCategory(ctx, c);
		switch (ttype) {
		case 1: 
			return cat == 20 ? 
					ctx.getText(R.string.tsumego_type_ld_beginner_detail) : 
					ctx.getText(R.string.tsumego_type_ld_detail);
		case 2: return ctx.getText(R.string.tsumego_type_bestmove_detail);
		case 3: return ctx.getText(R.string.tsumego_type_connect_capture_detail);
		case 4: return ctx.getText(R.string.tsumego_type_tesuji_detail);
		case 5: 
			return cat == 20 ?
					ctx.getText(R.string.tsumego_type_endgame_beginner_detail) :
					ctx.getText(R.string.tsumego_type_endgame_detail);
		default: return c.getString(4);
		}
	}
	
	public int getCategoryLevel() {
		switch (category) {
		case 20:
			return 3;
		case 30:
			return 2;
		default:
			return 1;
		}
	}

	public CharSequence getTitle() {
		return title;
	}
	
	
	public int indexOf(String key) {
		return 0;
	}

	/**
	 * Walks the keys in map order while counting number down, returning the key at that position;
	 * a negative number or one at or past size() gives null.
	 */
	public String keyAt(int number) {
		for (Iterator<String> it = problems.keySet().iterator(); it.hasNext(); number--) {
			String key = it.next();
			if (number == 0) {
				return key;
			}
		}
		return null;
	}
	
	public Collection<String> getProblemNames() {
		return Collections.unmodifiableCollection(problems.keySet());
	}
	
	public TsumegoProblem getProblem(String name) {
		return problems.get(name);
	}
	
	public Uri getUri(String name) {
		return store.getUri(name);
	}
	
	
	public int size() {
		return problems.size();
	}
	
	static void evict(Uri key) {
		synchronized (instances) {
			instances.remove(key);
		}
	}
	
	public boolean isRandomColorText() {
		return rndColorText;
	}
	
	public boolean isRandomColor() {
		return rndColor;
	}
	
	public boolean isRandomRotation() {
		return rndRotation;
	}
	
	
	public void replaceProblems(Context ctx, List<TsumegoInfo> infos) throws IOException {
		store.replaceAll(ctx, infos);
		reload();
	}
	
	public void markSolved(Context ctx, String key, boolean logEvent) {
		TsumegoProblem p = problems.get(key);
		if (p != null) {
			p.setSolved(p.getSolved() + 1);
			saveProblem(ctx, p);
			logEvent("solved", key, p);
		}
	}
	
	/**
	 * The pre-increment gives the problem a new highest stamp, making it the newest entry in the
	 * visit history; "visit" is logged only on the first visit.
	 */
	public void markVisited(Context ctx, String key) {
		TsumegoProblem p = problems.get(key);
		if (p != null) {
			p.setLastVisit(++maxSequence);
			p.setVisited(p.getVisited() + 1);
			saveProblem(ctx, p);
			if (p.getVisited() == 1) {
				logEvent("visit", key, p);
			}
		}
	}

	/**
	 * Null or unknown keys leave current unchanged. Each accepted key draws a new rotation, and
	 * both are written to the collection row, which in turn fires CollectionObserver; that reload
	 * keeps the in-memory values because update is true.
	 */
	private void setCurrentProblem(String key) {
		if (key != null && problems.containsKey(key)) {
			this.current = key;
			if (uri != null) {
				rotation = rnd.nextInt();
				ContentResolver cr =  AlroMex.getContext().getContentResolver();
				ContentValues values = new ContentValues();
				values.put("current", current);
				values.put("rotation", rotation);
				cr.update(uri, values, null, null);
			}		
		}
	}

	
	
	private void writeStats(Context ctx) {
		// store progress counts on the collection row
		if (uri != null) {
			ContentResolver cr = ctx.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("size", problems.size());
			values.put("visited", countVisited());
			values.put("solved", countSolved());
			cr.update(uri, values, null , null);
		}
	}

	private void saveProblem(Context ctx, TsumegoProblem p) {
		try {
			if (false) {
				throw (IOException) null;
			}
			store.saveProblem(p);
			writeStats(ctx);
		} catch (IOException e) {
			Log.w("AlroMex", "Cannot update problem status " + p.getName() + " " + p.getIndex());
		}
	}
	
	public void reset() throws IOException {
		store.clear();
		reload();
	}

	public void visitProblem(Context ctx, String key) {
		markVisited(ctx, key);
		setCurrentProblem(key);
	}

	/**
	 * Returns the problem with the smallest stamp above seq, the next one in visit history: stamps
	 * 3, 5 and 9 with seq 5 give the problem stamped 9, and seq 9 gives null.
	 */
	private String findNextProblem(int seq) {
		String out = null;
		int lowestBestSeq = maxSequence + 1;
		for (String key: problems.keySet()) {
			TsumegoProblem p = problems.get(key);
			if (p.getLastVisit() > seq && p.getLastVisit() < lowestBestSeq) {
				out = key;
				lowestBestSeq = p.getLastVisit();
			}
		}
		return out;
	}
	
	/**
	 * Mirrors findNextProblem downward; requiring a stamp above 0 excludes problems whose stamp is
	 * 0.
	 */
	private String findPreviousProblem(int seq) {
		String out = null;
		int biggestBestSeq = 0;
		for (String key: problems.keySet()) {
			TsumegoProblem p = problems.get(key);
			if (p.getLastVisit() < seq && p.getLastVisit() > biggestBestSeq) {
				out = key;
				biggestBestSeq = p.getLastVisit();
			}
		}
		return out;
	}
	
	
	/**
	 * Tries, in order, the next problem in visit history after current, then the first
	 * never-visited problem in map order, then a weighted random pick. Only the last two call
	 * markVisited, so stepping forward through history adds no new stamp. Always returns true;
	 * with an empty map pnext stays null and current is unchanged.
	 */
	public boolean selectNextProblem(Context ctx) {
		// select next problem and set current
		String pnext = null;
		TsumegoProblem p = current != null ? problems.get(current) : null;
		if (p != null) {
			pnext = findNextProblem(p.getLastVisit());
		}
		if (pnext == null) {
			// search first not yet visited problem
			for (String key: problems.keySet()) {
				p = problems.get(key);
				if (p.getVisited() == 0) {
					pnext = key;
					break;
				}
			}

			if (pnext == null) {
				// select based on weight
				double weight[] = new double[problems.size()];
				int i = 0;
				double sumWeight = 0;
				// Each weight is size*0.2/(visited+1), plus size if never solved, plus the stamps
				// since its last visit capped at size*0.7. For 10 problems, one seen once,
				// unsolved, stamped 20 with maxSequence 25: 2/2 = 1, +10 = 11, +min(5, 7) = 16.
				double mxpunish = problems.size() * 0.7;
				for (TsumegoProblem p2 : problems.values()) {
					double preweight = (problems.size() * 0.2f)
							/ (p2.getVisited() + 1f);
					if (p2.getSolved() == 0) {
						preweight += (problems.size() * 1.0);
					}
					double punish = Math.min(maxSequence - p2.getLastVisit(), mxpunish);
					punish *= 1.0;
					sumWeight += (weight[i] = preweight + punish);
					i++;
				}

				// random select one
				double rnd = this.rnd.nextDouble() * sumWeight;
				i = 0;
				for (String key : problems.keySet()) {
					if (pnext == null) {
						pnext = key;
					}
					rnd -= weight[i];
					if (rnd <= 0) {
						pnext = key;
						break;
					}
					i++;
				}
			}
			if (pnext != null) {
				markVisited(ctx, pnext);
			}
		}
		setCurrentProblem(pnext);
		return true;
	}

	/**
	 * Returns false when there is no current problem or no earlier stamp, and current then stays
	 * as it was.
	 */
	public boolean selectPreviousProblem() {
		String pprev = null;
		TsumegoProblem p = current != null ? problems.get(current) : null;
		if (p != null) {
			pprev = findPreviousProblem(p.getLastVisit());
		}
		setCurrentProblem(pprev);
		return pprev != null;
	}

	public int getIndex(Context ctx) {
		int i = 0;
		if (current == null) {
			selectNextProblem(ctx);
		}
		for (String key: problems.keySet()) {
			if (key.equals(current)) {
				return i;
			}
			i++;
		}
		return 0;
	}
	

	public String getCurrent(Context ctx) {
		if (current == null) {
			selectNextProblem(ctx);
		}
		return current;
	}

	public int countSolved() {
		int out = 0;
		for (TsumegoProblem p: problems.values()) {
			if (p.getSolved()> 0) {
				out++;
			}
		}
		return out;
	}
	
	public int countVisited() {
		int out = 0;
		for (TsumegoProblem p: problems.values()) {
			if (p.getSolved() > 0 || p.getVisited() > 0) {
				out++;
			}
		}
		return out;
	}

	public void applyToGame(net.alromex.sgf.Game game) {
		TsumegoLogic.setupGameLimited(game, 
				isRandomRotation(), 
				isRandomColor(), 
				isRandomColorText(),
				rotation);
	}
	

	

	private void logEvent(String event, String path, TsumegoProblem p) {
		EventManagement.submitStat(StatisticsData.builder()
				.type("tsumego").action(event)
				.param("category", category)
				.param("name", path)
				.param("solved", p.getSolved())
				.param("hints", p.getSolvedHints())
				.param("visited", p.getVisited())
				.param("last", p.getLastVisit())
				.build());
	}

	/**
	 * Looks up the soft reference under the lock and constructs a new instance when none exists or
	 * it was cleared, always from the application context.
	 */
	public static TsumegoCollection get(Context ctx, Uri uri) throws IOException {
		synchronized (instances) {
			SoftReference<TsumegoCollection> soft = instances.get(uri);
			TsumegoCollection collection = null;
			if (soft != null) {
				collection = soft.get();
			}
			if (collection == null) {
				collection = new TsumegoCollection(ctx.getApplicationContext(), uri);
				instances.put(uri, new SoftReference<TsumegoCollection>(collection));
			}
			return collection;
		}
	}

	/**
	 * Reads the single provider row for uri; a null cursor or more than one row throws
	 * IOException. With update false, the saved current key (column 9) and rotation (column 10)
	 * replace the in-memory ones. If the row is gone, the observer is unregistered and the
	 * instance is evicted from the cache.
	 */
	protected void loadFromStore(Context ctx, boolean checkDup, boolean update) throws IOException {
		String currentKey = null;
		String internalUri = null;
		String uriSpec = null;
		String remote = null;
		long id = 0;
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = null;
		try {
				c = cr.query(uri, TsumegoCollectionsContract.PROJECTION, null, null, null);
			if (c == null) {
				throw new IOException("Internal error: Cannot read tsumego " + uri);
			}
			if (c.moveToFirst()) {
				if (!c.isLast()) {
					throw new IOException("Collection URI not unique");
				}
				id = c.getInt(0);
				title = readTitle(ctx, c);
				details = readDetails(ctx, c);
				category = readCategory(ctx, c);
				internalUri = c.getString(7);
				if (! c.isNull(8)) {
					uriSpec = c.getString(8);
				}
				if (! c.isNull(18)) {
					remote = c.getString(18);
				}
				if (! update) {
					if (!c.isNull(9)) {
						currentKey = c.getString(9);
					}
					this.current = currentKey;	
					rotation = !c.isNull(10) ? c.getInt(10) : 0;
				}
				rndRotation = c.getInt(12) != 0;
				rndColor = c.getInt(13) != 0;
				rndColorText = c.getInt(14) != 0;
				if (checkDup) {
					cr.registerContentObserver(uri, true, observer);
				}
			} else {
				cr.unregisterContentObserver(observer);
				evict(uri);
				internalUri = null;
			}
				
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The store is created once per instance: an asset-backed set when column 8 holds a
		// non-empty spec, otherwise a provider-backed set built from the row id and column 18.
		if (store == null) {
			if (uriSpec != null && uriSpec.length() > 0) {
				store = new AssetProblemSet(new File(internalUri), uriSpec);
			} else {
				store = new ProviderProblemSet(id, remote);
			}
		}
	}

}
