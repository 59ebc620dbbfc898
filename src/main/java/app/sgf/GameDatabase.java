/*
 * Keeps the app's SQLite database and its per-game SGF files in step. One lazily created helper
 * opens the database, enables foreign keys, builds or migrates the schema, and then reseeds the
 * fixed collections, the levels and the tsumego collections found under the "problems" assets.
 * Games are stored both as a blob in the games table and as a UTF-8 file named after their UUID.
 * Loading prefers the file and falls back to the blob, and every save may trim the oldest games.
 * The client table holds a random id, a version and a text k.
 */
package app.sgf;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import net.alromex.android.AlroMex;
import net.alromex.engine.levels.LevelKey;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.GameResult;

/**
 * This is the interface to the application database.
 * 
 */
public class GameDatabase extends SQLiteOpenHelper {

	/**
	 * Shared helper; whichever of getInstance or getInstanceFor runs first fixes the context used
	 * for the rest of the process.
	 */
	private static GameDatabase instance;
	/**
	 * Charset used by saveGame when writing game files.
	 */
	static Charset UTF8=Charset.forName("UTF-8");
	private Context context;
	
	private GameDatabase(Context context) {
		// Schema version 31; a lower stored version makes SQLiteOpenHelper call onUpgrade on first
		// open.
		super(context, "AlroMex", null , 31);
		this.context=context;
	}

	public synchronized static GameDatabase getInstance() {
		if (instance==null) {
			instance=new GameDatabase(AlroMex.getContext());
		}
		return instance;
	}
	
	public synchronized static GameDatabase getInstanceFor(Context appContext) {
		if (instance==null) {
			// Stores the application context rather than the given one, so an activity passed in
			// is not kept alive by the singleton.
			instance=new GameDatabase(appContext.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		super.onConfigure(db);
		// Foreign keys must be on for the ON DELETE CASCADE from tsumego_collections to
		// tsumego_sgf to take effect.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;"); 
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if(!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;"); 
		}

		// Order matters: tsumego_sgf references tsumego_collections, and the collection, level and
		// tsumego-collection creators also seed their own rows.
		createClientTable(db);
		createGamesTable(db);
		createCollectionsTable(db);
		createLevelsTable(db);
		createTsumegoCollectionsTable(db);
		createTsumegoSgfTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("AlroMex", "Upgrading DB.");
		if (oldVersion < 6) {
			createClientTable(db);
		}
		if (oldVersion < 10) {
			db.execSQL("DROP TABLE IF EXISTS games");
			db.execSQL("DROP TABLE IF EXISTS collections");
			db.execSQL("DROP TABLE IF EXISTS levels");
			createGamesTable(db);
			createCollectionsTable(db);
			createLevelsTable(db);
		}
		if (oldVersion < 14) {
			db.execSQL("ALTER TABLE client ADD COLUMN ver INTEGER NOT NULL DEFAULT 0");
		}
		// Older than 23, the tsumego table is rebuilt with the full current schema; only version
		// 23 itself takes the branch that adds the two columns.
		if (oldVersion < 23) {
			db.execSQL("DROP TABLE IF EXISTS tsumego_collections");
			createTsumegoCollectionsTable(db);
		} else if (oldVersion < 24) {
			db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN show_order INTEGER NOT NULL DEFAULT 0 ");
			db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN current TEXT ");
		}
		if(oldVersion < 25) {
			try {
				db.execSQL("CREATE INDEX last_update_index on games( updated)");
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 1", ex);
			}
		}
		if(oldVersion < 26) {
			try {
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN rotate INTEGER DEFAULT 1 ");
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 2", ex);
			}
			try {
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN swap_color INTEGER DEFAULT 1 ");
			} catch(SQLiteException ex) {
				Log.e("AlroMex", "Upgrade error 3", ex);
			}
		}
		if(oldVersion < 27) {
			try {
				 db.execSQL("ALTER TABLE client ADD COLUMN k TEXT");
			} catch(SQLiteException ex) {
				Log.e("AlroMex", "Upgrade error 4", ex);
			}
		}
		if(oldVersion < 28) {
			try {
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN rotation INTEGER");
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 5", ex);
			}
		}
		if(oldVersion < 29) {
			try {
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN size INTEGER");
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN visited INTEGER");
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN solved INTEGER");
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 6", ex);
			}
		}
		if(oldVersion < 30) {
			try {
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN server_id TEXT");
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN server_version INTEGER");
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN swap_color_text INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE tsumego_collections ADD COLUMN longinfo TEXT");
				// Dropping the index first lets createTsumegoIndexes recreate it under the same
				// name.
				db.execSQL("DROP INDEX tsumego_uri_asset_index");
				createTsumegoIndexes(db);
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 7", ex);
			}
			try {
				createTsumegoSgfTable(db);
			} catch(SQLiteException ex){
				Log.e("AlroMex", "Upgrade error 7", ex);
			}

			if(oldVersion < 31) {
				try {
					db.execSQL("DROP TABLE IF EXISTS users");
				} catch(SQLiteException ex){
					Log.e("AlroMex", "Upgrade error 8", ex);
				}
			}
		}
		// These only add missing rows or, for asset collections, refresh or remove them, so
		// running them again is harmless.
		syncTsumegoCollections(db);
		seedCollections(db);
		seedLevels(db);
	}


	private void createClientTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE client (id INTEGER NOT NULL, ver INTEGER NOT NULL DEFAULT 0, k TEXT );");
		ContentValues row=new ContentValues();
		// The mask clears the top four bits and the OR sets bit 59, so the id lies in [2^59,
		// 2^60). It is always positive and prints as 15 hex digits, e.g. 0x0800000000000000 gives
		// "800000000000000", which saveClient parses back with radix 16.
		row.put("id",(new SecureRandom().nextLong() & 0x0fffffffffffffffL | 0x0800000000000000L));
		row.put("ver",0);
		// The table has no key, so this adds one row; loadClient reads the first row, and the
		// update methods touch all rows.
		db.replace("client", null, row);
	}


	private void createCollectionsTable(SQLiteDatabase db) {
		// userid defaults to empty, so the unique (userid,collid) index lets each seeded collid
		// exist once for the default user.
		db.execSQL("CREATE TABLE collections (_id INTEGER PRIMARY KEY AUTOINCREMENT, collid TEXT NOT NULL, visibility INTEGER NOT NULL, collicon TEXT NOT NULL, colldesc TEXT NOT NULL, levelsmax INTEGER NOT NULL, userid TEXT NOT NULL DEFAULT '');");
		db.execSQL("CREATE UNIQUE INDEX coll_index on collections( userid,collid)");
		seedCollections(db);
	}


	private void createGamesTable(SQLiteDatabase db) {
		// updated defaults to SQLite's 'YYYY-MM-DD HH:MM:SS' text, which sorts chronologically as
		// text; the max/min in findUuidByUpdate rely on that.
		db.execSQL("CREATE TABLE games (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, updated TEXT NOT NULL DEFAULT(DATETIME('now')), sgf BLOB );");
		db.execSQL("CREATE INDEX last_update_index on games( updated)");
	}

	private void createTsumegoCollectionsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tsumego_collections (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection_source INTEGER NOT NULL, internal_id INTEGER, server_id TEXT, server_version INTEGER, name TEXT, details TEXT, longinfo TEXT, category INTEGER NOT NULL, state_dir TEXT NOT NULL, asset_dir TEXT, current TEXT, rotation INTEGER, show_order INTEGER NOT NULL DEFAULT 0, rotate INTEGER DEFAULT 1, swap_color INTEGER DEFAULT 1, swap_color_text INTEGER DEFAULT 0, size INTEGER, visited INTEGER, solved INTEGER );");
		createTsumegoIndexes(db);
		syncTsumegoCollections(db);
	}

	private void createTsumegoSgfTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tsumego_sgf (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection_id INTEGER NOT NULL, " +
				"name TEXT NOT NULL, sgf BLOB NOT NULL DEFAULT '', _display_name TEXT NOT NULL, " +
				"_size INTEGER NOT NULL DEFAULT 0, visited INTEGER NOT NULL DEFAULT 0, " +
				"solved INTEGER NOT NULL DEFAULT 0, solved_hints INTEGER NOT NULL DEFAULT 0, " +
				"last_visit INTEGER NOT NULL  DEFAULT 0," +
				"FOREIGN KEY(collection_id) REFERENCES tsumego_collections(_id) ON DELETE CASCADE );");
		db.execSQL("CREATE UNIQUE INDEX tsumego_sgf_name_index on tsumego_sgf( collection_id,name)");
		// The two triggers keep _size equal to LENGTH(sgf) after every insert and every update of
		// sgf, so callers never set it.
		db.execSQL("CREATE TRIGGER tsumego_sgf_size_update_trigger AFTER UPDATE OF sgf ON tsumego_sgf FOR EACH ROW " +
				"BEGIN UPDATE tsumego_sgf SET _size=LENGTH(NEW.sgf) WHERE _id=NEW._id; END");
		db.execSQL("CREATE TRIGGER tsumego_sgf_size_insert_trigger AFTER INSERT  ON tsumego_sgf FOR EACH ROW " +
				"BEGIN UPDATE tsumego_sgf SET _size=LENGTH(NEW.sgf) WHERE _id=NEW._id; END");
	}

	private void createTsumegoIndexes(SQLiteDatabase db) {
		db.execSQL("CREATE UNIQUE INDEX tsumego_uri_asset_index on tsumego_collections( state_dir,asset_dir,server_id)");
		db.execSQL("CREATE UNIQUE INDEX tsumego_server_id_index on tsumego_collections( server_id)");
	}

	private void createLevelsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE levels (_id INTEGER PRIMARY KEY AUTOINCREMENT, lvlcoll TEXT NOT NULL, level INTEGER NOT NULL, spec TEXT NOT NULL, leveldesc TEXT, levelicon TEXT, state TEXT NOT NULL, userid TEXT NOT NULL DEFAULT '');");
		db.execSQL("CREATE UNIQUE INDEX level_index on levels( userid,lvlcoll,level)");
		seedLevels(db);
	}

	private void seedCollections(SQLiteDatabase db) {
		HashSet<String> collIds=new HashSet<String>();
		// Existing collids are read once, so insertCollection can skip them without a query per
		// seed.
		Cursor cursor = db.query("collections", columns("collid") , null, null, null, null, null,null);
		while(cursor.moveToNext()) {
			collIds.add(cursor.getString(0));
		}
		cursor.close();
		insertCollection(db, collIds, "cg1-0", 2 , 16);
		insertCollection(db, collIds, "cg3-0", 0,16);
		insertCollection(db, collIds, "cg5-0", 0,16);
		insertCollection(db, collIds, "cg1-1", 0,16);
		insertCollection(db, collIds, "GO0-09", 2,5);
	}
		
	private void insertCollection(SQLiteDatabase db, HashSet<String> collIds,
								  final String collid, final int visibility, final int levelsMax) {
		if (!collIds.contains(collid)) {
			ContentValues cv= new ContentValues();
			cv.put("collid", collid );
			cv.put("levelsmax",levelsMax);
			cv.put("visibility", visibility);
			cv.put("collicon","=i09");
			// colldesc is NOT NULL, so every collection other than GO0-09 gets an empty string.
			cv.put("colldesc",collid.equals("GO0-09")?"Go Beginner":"");
			// CONFLICT_IGNORE also skips rows that hit the (userid,collid) unique index.
			db.insertWithOnConflict("collections", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}	
	private void seedLevels(SQLiteDatabase db) {
		insertLevel(db, "cg1-0",0,"=i09",null);
		insertLevel(db, "GO0-09",0,"=i09",null);
	}
	
	private void syncTsumegoCollections(SQLiteDatabase db) {
		HashSet<String> assetCollectionDirs=new HashSet<>();
		try {
			// Each entry under assets/problems is one bundled collection directory; if listing
			// fails, the set stays empty and every collection_source=1 row is deleted below.
			Collections.addAll(assetCollectionDirs, context.getAssets().list("problems"));
		} catch(IOException ex) {
			Log.w("AlroMex", "Error reading assets "+ex);
		}
		HashSet<Long> removeCollIdKeys=new HashSet<>();
		String appData=AlroMex.getStateDir().getPath();
		// Only asset-sourced rows (collection_source 1) can be removed; their ids are gathered
		// first and deleted after the cursor is closed.
		Cursor c = db.query("tsumego_collections", new String[]{"asset_dir", "_id"} , "collection_source=?",toStringArray( 1 ),
				null, null, null);
		while(c.moveToNext()) {
			if(!assetCollectionDirs.contains(c.getString(0))) {
				removeCollIdKeys.add(c.getLong(1));
			}
		}
		c.close();
		for(long removeCollId: removeCollIdKeys) {
			Log.i("AlroMex", "Deleting removed collection "+removeCollId);
			db.delete("tsumego_collections", "_id=?", toStringArray( removeCollId));
		}
		for(String assetCollDir: assetCollectionDirs) {
			ContentValues cv= new ContentValues();
			// A name must start with a 3-digit category, one separator and a 4-digit id:
			// "003-0042-x" gives category 3 and internal_id 42. Shorter or non-numeric names throw
			// and abort the sync.
			final int nCategory=Integer.parseInt(assetCollDir.substring(0,3));
			final int nCollId=Integer.parseInt(assetCollDir.substring(4,8));
			cv.clear();
			cv.put("internal_id",nCollId);
			cv.put("category",nCategory);
			// The update runs first; zero changed rows means the directory is new, so a row is
			// inserted with its source, state dir and asset dir.
			if(0==db.updateWithOnConflict("tsumego_collections",cv,"collection_source=? and asset_dir=?",toStringArray(1,assetCollDir),SQLiteDatabase.CONFLICT_IGNORE)) {
				cv.put("collection_source", 1);
				cv.put("state_dir", appData);
				cv.put("asset_dir", assetCollDir);
				db.insertWithOnConflict("tsumego_collections", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	/**
	 * Turns query arguments into strings with toString, so every argument must be non-null.
	 */
	private String[] toStringArray(Object ...args)
	{
		String[] stringArray=new String[args.length];
		for (int i=0; i<args.length;i++)
		{
			stringArray[i]=args[i].toString();
		}
		return stringArray;
	}


	private void insertLevel(SQLiteDatabase db, final String collid, final int num, final String icon, final String state)
	{
		ContentValues cv= new ContentValues();
		LevelKey lk=new LevelKey(collid, num);
		cv.put("spec",lk.toString());
		if (icon!=null) cv.put("levelicon",icon);
		if (state!=null) cv.put("state",state);
		cv.put("lvlcoll",collid);
		cv.put("level",Integer.toString(num));
		// The (userid,lvlcoll,level) unique index plus CONFLICT_IGNORE makes reseeding a no-op for
		// levels already present.
		db.insertWithOnConflict("levels", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns the UUID of the most recently updated game only if it loads and its first game has
	 * no recorded result; otherwise returns null.
	 */
	public UUID findUnfinishedGameId()
	{
		final UUID recentGuid=findUuidByUpdate(true);
		if (null==recentGuid)
		{
			return null;
		}
		SGFFile sgfFile=loadGame(recentGuid);
		if(null==sgfFile)
		{
			return null;
		}
		GameResult result=sgfFile.getGame(0).getFirstGameResult();
		if(null!=result && result.hasResult())
		{
			return null;
		}
		return recentGuid;
	}

	private UUID findUuidByUpdate(boolean recentFlag)
	{
		String sgfDate=null;
		final SQLiteDatabase db=getWritableDatabase();
		// On an empty table max/min still return one row holding NULL, so sgfDate stays null and
		// the method returns null.
		Cursor c = db.query("games", columns(recentFlag?"max(updated)":"min(updated)") , null, null, null, null, null);
		if(c.moveToNext())
		{
			sgfDate=c.getString(0);
		}
		c.close();
		if (null==sgfDate) return null;
		UUID uuid=null;
		String[] dateFilter={sgfDate};
		// Timestamps have one-second resolution, so several games may share one, and the first row
		// returned wins. A null or malformed guid yields null.
		c=db.query("games",columns("guid"),"updated=?",dateFilter,null,null,null);
		if(c.moveToNext())
		{
			try
			{
				uuid=UUID.fromString(c.getString(0));
			} catch(NullPointerException | IllegalArgumentException ex)
			{
			}
		}
		c.close();
		return uuid;
	}
	
	public int getClientVersion() {
		final SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.query("client", columns("ver") , null, null, null, null, null);
		int nVersion=0;
		// Stays 0 when the client table is empty.
		if(c.moveToFirst()) {
			nVersion=c.getInt(0);
		}
		c.close();
		return nVersion;
	}
	
	public void setClientVersion(int nVersion) {
		final SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		// The value written comes from AlroMex.getVersionCode(); the null where clause updates
		// every client row.
		cv.put("ver", AlroMex.getVersionCode());
		db.update("client",cv, null, null);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static long parseDate(String s) {
		// Matches SQLite DATETIME text. A new formatter per call avoids sharing a
		// SimpleDateFormat, which is not thread-safe. Unparsable input returns the current time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return df.parse(s).getTime();
		} catch (ParseException e) {
			return (new Date()).getTime();
		}
	}

	public void upgradeAppData(){
		// Repeats the final reseeding steps of onUpgrade, so assets and seeds can be refreshed
		// without a schema change.
		Log.i("AlroMex", "Upgrading App DB data.");
		SQLiteDatabase db=getWritableDatabase();
		syncTsumegoCollections(db);
		seedCollections(db);
		seedLevels(db);
	}

	public AlroMex.UserIdentity loadClient() {
		final SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.query("client", columns("id","k") , null, null, null, null, null);
		long id=0L;
		String k=null;
		if(c.moveToFirst()) {
			id=c.getLong(0);
			k=c.getString(1);
		}
		c.close();
		// With no row, id 0 becomes "0" and k is null.
		return new AlroMex.UserIdentity(Long.toHexString(id), k);
	}

	public void saveClient(AlroMex.UserIdentity s)
	{
		final SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		if(null!=s.username) {
			// username must be hex, as loadClient produces; other text throws
			// NumberFormatException.
			cv.put("id",Long.parseLong(s.username,16));
		}
		if(null!=s.nickname) {
			cv.put("k", s.nickname);
		}
		// Null fields are left unchanged, and nothing is written when both are null.
		if(cv.size()>0) {
			db.update("client", cv, null, null);
		}
	}

	public SGFFile loadGame(UUID uuid) {
		SGFFile sgfFile=null;
		final SQLiteDatabase db=getWritableDatabase();
		Cursor c=db.query("games", columns("guid","sgf"), "guid=?", columns( uuid.toString() ),null,null,null);
		if(c.moveToFirst()) {
			// The per-UUID file takes precedence. The blob is read only if the file is missing or
			// unreadable, and only when the games row exists.
			sgfFile=readGameFile(gameFile(context,uuid));
			if (sgfFile==null && !c.isNull(1)) {
				sgfFile=readGameBytes(c.getBlob(1));
			}
		}
		c.close();
		return sgfFile;
	}

	private SGFFile readGameFile(final File sgfFile) {
		// A missing file returns null so loadGame can fall back to the blob; IO and parse errors
		// are logged and also return null.
		if (!sgfFile.exists()) return null;
		SGFFile sgfGame=new SGFFile();
		try {
			sgfGame.readFile(sgfFile);
			return sgfGame;
		} catch(IOException ex) {
			Log.w("AlroMex", "reading game ", ex);
		} catch(SGFReadError ex) {
			Log.w("AlroMex", "reading game ", ex);
		}
		return null;
	}

	private SGFFile readGameBytes(final byte[] gameSgfBytes ) {
		SGFFile sgfGame=new SGFFile();
		try {
			sgfGame.readFile(new ByteArrayInputStream(gameSgfBytes));
			return sgfGame;
		} catch(IOException ex) {
			Log.w("AlroMex", "reading game ", ex);
		} catch(SGFReadError ex) {
			Log.w("AlroMex", "reading game ", ex);
		}
		return null;
	}
	
	public static File gamesDir(Context context) {
		File dir=new File(context.getFilesDir(),"games");
		// The directory is created on first use; the result of mkdir is not checked.
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;		
	}
	
	public static File gameFile(Context context, UUID uuid) {		
		return new File(gamesDir(context), uuid.toString()+".sgf");
	}
	
	public void saveGame(UUID uuid, Game game) {
		String sgf=null;
		if (game!=null) {	
			sgf=game.getSGF();
		}
		final SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("guid", uuid.toString());
		if (sgf!=null) {
			cv.put("sgf", sgf);
		}
		// replace deletes any row with the same unique guid and inserts a new one. This resets
		// updated to now and makes the game the most recent; with a null game the stored sgf
		// becomes NULL.
		db.replace("games", null, cv);
		// The file is written only when there is SGF text, and any existing file is overwritten.
		if (sgf!=null) {
			OutputStreamWriter writer=null;
			try {			
				writer=new OutputStreamWriter(
						new FileOutputStream(gameFile(context,uuid)),
						UTF8);
				writer.write(sgf);				
			} catch(IOException ex) {
				Log.w("AlroMex", "writing game ", ex);
			} finally {
				if (writer!=null) {
					try {
						writer.close();
					} catch(IOException ex) {
					}
				}
			}
		}
		trimOldGames();
	}

	private void trimOldGames() {
		SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.query("games", columns("count(*)") , null, null, null, null, null);
		int rows_so_far=0;
		if (c.moveToFirst()) {
			rows_so_far=c.getInt(0);
		}
		c.close();
		int delete_count=0;
		int save_game_count=50;
		// Deletes the oldest game at most three times per call, and only while the count read
		// before the loop exceeds 50.
		while(delete_count++<3 && rows_so_far> save_game_count)
		{
			deleteGame(findUuidByUpdate(false));
		}
	}

	public void deleteGame(UUID uuid) {
		// Deletes the file first, then the row; the row is deleted even if no file existed.
		gameFile(context, uuid).delete();
		getWritableDatabase().delete("games", "guid=?", columns( uuid.toString() ));
	}
	
	/**
	 * Varargs helper that yields the String[] the query APIs expect.
	 */
	private String[] columns(String ...args) {
		return args;
	}
}
