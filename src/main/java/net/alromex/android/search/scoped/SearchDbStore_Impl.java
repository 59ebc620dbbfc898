/*
 * Defines the on-disk schema for the scoped search index and supplies the database plumbing that
 * the abstract store declares. When the database is opened, createOpenHelper hands an open helper
 * a delegate that creates, drops, validates and opens six tables: state, roots, a to-do list of
 * directories, visited URIs, files and games. The invalidation tracker watches the same six
 * tables, and clearAllTables empties them. Callers reach the data only through getSearchDao, which
 * builds a single SearchDaoImpl bound to this database and caches it.
 */
package net.alromex.android.search.scoped;

import app.search.SearchDao;
import app.search.SearchDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchDbStore_Impl extends SearchDbStore {
  // Lazily created DAO; volatile so the unsynchronized read in getSearchDao sees a fully built
  // instance published by another thread.
  private volatile SearchDao _searchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 8 passed to the delegate is the schema version; the open helper compares it with the
    // version stored in the file to decide between create, migrate or plain open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The primary key `id` is a plain INTEGER without AUTOINCREMENT, so callers choose the row
        // id, which suits a table holding fixed, caller-keyed rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchState` (`id` INTEGER NOT NULL, `lastUpdateTime` INTEGER NOT NULL, `currentVersion` INTEGER NOT NULL, `updateStartTime` INTEGER NOT NULL, `targetVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchRoot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rootUri` TEXT, `currentVersion` INTEGER NOT NULL, `targetVersion` INTEGER NOT NULL)");
        // Unique on a nullable column: SQLite treats NULLs as distinct, so several rows with a
        // NULL rootUri may coexist while non-null URIs stay unique.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SearchRoot_rootUri` ON `SearchRoot` (`rootUri`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchDirTodo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uri` TEXT, `root` INTEGER NOT NULL)");
        // `uri` alone is the primary key, so a URI can be recorded once only, whichever root it
        // belongs to; a second insert of the same URI conflicts even with a different root.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchVisited` (`uri` TEXT NOT NULL, `root` INTEGER NOT NULL, PRIMARY KEY(`uri`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchFile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `root` INTEGER NOT NULL, `documentId` TEXT, `lastModified` INTEGER NOT NULL)");
        // Makes (root, documentId) unique, so the same document id may appear under different
        // roots but only once per root; NULL documentIds do not collide with each other.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SearchFile_root_documentId` ON `SearchFile` (`root`, `documentId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SearchGame` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `root` INTEGER NOT NULL, `fileId` INTEGER NOT NULL, `gameNro` INTEGER NOT NULL, `sizeX` INTEGER NOT NULL, `sizeY` INTEGER NOT NULL, `packed` BLOB, `startDate` TEXT, `handicap` INTEGER, `komi` REAL, `result` TEXT, `event` TEXT, `blackname` TEXT, `blackrank` TEXT, `blackrankInt` INTEGER, `whitename` TEXT, `whiterank` TEXT, `whiterankInt` INTEGER)");
        // Each game is identified by its file and its number within that file, so inserting a
        // second row with the same (fileId, gameNro) conflicts.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SearchGame_fileId_gameNro` ON `SearchGame` (`fileId`, `gameNro`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity string written here must equal the first string passed to the open helper
        // below; on later opens a mismatch makes the helper reject the file as having an
        // unexpected schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7fb10126112afcb8d0a9dd3445ee3ec8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `SearchState`");
        db.execSQL("DROP TABLE IF EXISTS `SearchRoot`");
        db.execSQL("DROP TABLE IF EXISTS `SearchDirTodo`");
        db.execSQL("DROP TABLE IF EXISTS `SearchVisited`");
        db.execSQL("DROP TABLE IF EXISTS `SearchFile`");
        db.execSQL("DROP TABLE IF EXISTS `SearchGame`");
        // Drops happen before the callbacks run, so every registered callback sees the tables
        // already gone when told about the destructive migration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database and the invalidation tracker are set up before user callbacks run, so a
        // callback that queries or observes tables during onOpen works against a ready store.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Triggers that keep full-text tables in sync are removed before any migration step, so
        // migrations that alter tables are not blocked or fired by stale triggers.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares the expected schema of each table with the one found on disk.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each block builds the expected TableInfo, reads the actual one from the file and returns
        // a failure at the first mismatch; a Column's fourth argument is its position in the
        // primary key, with 0 meaning not part of it.
        final HashMap<String, TableInfo.Column> _columnsSearchState = new HashMap<String, TableInfo.Column>(5);
        _columnsSearchState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchState.put("lastUpdateTime", new TableInfo.Column("lastUpdateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchState.put("currentVersion", new TableInfo.Column("currentVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchState.put("updateStartTime", new TableInfo.Column("updateStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchState.put("targetVersion", new TableInfo.Column("targetVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchState = new TableInfo("SearchState", _columnsSearchState, _foreignKeysSearchState, _indicesSearchState);
        final TableInfo _existingSearchState = TableInfo.read(db, "SearchState");
        // Equality covers columns, types, nullability, primary key positions, foreign keys and
        // indices, so any drift such as an index missing from disk fails validation.
        if (! _infoSearchState.equals(_existingSearchState)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchState(net.alromex.android.search.scoped.SearchState).\n"
                  + " Expected:\n" + _infoSearchState + "\n"
                  + " Found:\n" + _existingSearchState);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchRoot = new HashMap<String, TableInfo.Column>(4);
        _columnsSearchRoot.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchRoot.put("rootUri", new TableInfo.Column("rootUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchRoot.put("currentVersion", new TableInfo.Column("currentVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchRoot.put("targetVersion", new TableInfo.Column("targetVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchRoot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchRoot = new HashSet<TableInfo.Index>(1);
        // The expected index must match the CREATE UNIQUE INDEX above by name, uniqueness, columns
        // and ASC order, or SearchRoot fails validation.
        _indicesSearchRoot.add(new TableInfo.Index("index_SearchRoot_rootUri", true, Arrays.asList("rootUri"), Arrays.asList("ASC")));
        final TableInfo _infoSearchRoot = new TableInfo("SearchRoot", _columnsSearchRoot, _foreignKeysSearchRoot, _indicesSearchRoot);
        final TableInfo _existingSearchRoot = TableInfo.read(db, "SearchRoot");
        if (! _infoSearchRoot.equals(_existingSearchRoot)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchRoot(net.alromex.android.search.scoped.SearchRoot).\n"
                  + " Expected:\n" + _infoSearchRoot + "\n"
                  + " Found:\n" + _existingSearchRoot);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchDirTodo = new HashMap<String, TableInfo.Column>(3);
        _columnsSearchDirTodo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchDirTodo.put("uri", new TableInfo.Column("uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchDirTodo.put("root", new TableInfo.Column("root", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchDirTodo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchDirTodo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchDirTodo = new TableInfo("SearchDirTodo", _columnsSearchDirTodo, _foreignKeysSearchDirTodo, _indicesSearchDirTodo);
        final TableInfo _existingSearchDirTodo = TableInfo.read(db, "SearchDirTodo");
        if (! _infoSearchDirTodo.equals(_existingSearchDirTodo)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchDirTodo(net.alromex.android.search.scoped.SearchDirTodo).\n"
                  + " Expected:\n" + _infoSearchDirTodo + "\n"
                  + " Found:\n" + _existingSearchDirTodo);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchVisited = new HashMap<String, TableInfo.Column>(2);
        // Here `uri` is both non-null and primary key position 1, matching `TEXT NOT NULL ...
        // PRIMARY KEY(uri)` in the create statement.
        _columnsSearchVisited.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchVisited.put("root", new TableInfo.Column("root", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchVisited = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchVisited = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchVisited = new TableInfo("SearchVisited", _columnsSearchVisited, _foreignKeysSearchVisited, _indicesSearchVisited);
        final TableInfo _existingSearchVisited = TableInfo.read(db, "SearchVisited");
        if (! _infoSearchVisited.equals(_existingSearchVisited)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchVisited(net.alromex.android.search.scoped.SearchVisited).\n"
                  + " Expected:\n" + _infoSearchVisited + "\n"
                  + " Found:\n" + _existingSearchVisited);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchFile = new HashMap<String, TableInfo.Column>(4);
        _columnsSearchFile.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchFile.put("root", new TableInfo.Column("root", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchFile.put("documentId", new TableInfo.Column("documentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchFile.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchFile = new HashSet<TableInfo.Index>(1);
        // Column order matters: the expected index lists root before documentId, as in the create
        // statement, and comparison with the on-disk index includes that order.
        _indicesSearchFile.add(new TableInfo.Index("index_SearchFile_root_documentId", true, Arrays.asList("root", "documentId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSearchFile = new TableInfo("SearchFile", _columnsSearchFile, _foreignKeysSearchFile, _indicesSearchFile);
        final TableInfo _existingSearchFile = TableInfo.read(db, "SearchFile");
        if (! _infoSearchFile.equals(_existingSearchFile)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchFile(net.alromex.android.search.scoped.SearchFile).\n"
                  + " Expected:\n" + _infoSearchFile + "\n"
                  + " Found:\n" + _existingSearchFile);
        }
        // Capacity 18 matches the eighteen columns put below; the game row's scalar fields stay
        // nullable except the identifying ones and the two board sizes.
        final HashMap<String, TableInfo.Column> _columnsSearchGame = new HashMap<String, TableInfo.Column>(18);
        _columnsSearchGame.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("root", new TableInfo.Column("root", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("gameNro", new TableInfo.Column("gameNro", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("sizeX", new TableInfo.Column("sizeX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("sizeY", new TableInfo.Column("sizeY", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("packed", new TableInfo.Column("packed", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("handicap", new TableInfo.Column("handicap", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("komi", new TableInfo.Column("komi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("result", new TableInfo.Column("result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("event", new TableInfo.Column("event", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("blackname", new TableInfo.Column("blackname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("blackrank", new TableInfo.Column("blackrank", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("blackrankInt", new TableInfo.Column("blackrankInt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("whitename", new TableInfo.Column("whitename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("whiterank", new TableInfo.Column("whiterank", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchGame.put("whiterankInt", new TableInfo.Column("whiterankInt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchGame = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchGame = new HashSet<TableInfo.Index>(1);
        _indicesSearchGame.add(new TableInfo.Index("index_SearchGame_fileId_gameNro", true, Arrays.asList("fileId", "gameNro"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSearchGame = new TableInfo("SearchGame", _columnsSearchGame, _foreignKeysSearchGame, _indicesSearchGame);
        final TableInfo _existingSearchGame = TableInfo.read(db, "SearchGame");
        if (! _infoSearchGame.equals(_existingSearchGame)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchGame(net.alromex.android.search.scoped.SearchGame).\n"
                  + " Expected:\n" + _infoSearchGame + "\n"
                  + " Found:\n" + _existingSearchGame);
        }
        // Reached only when all six tables matched, so a success here means the whole schema
        // agrees with the expected one.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7fb10126112afcb8d0a9dd3445ee3ec8", "60664a609ab39342e03a8df45bc14a91");
    // The file name comes from the configuration; the factory in the configuration decides which
    // SQLite open helper actually backs this database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Blocking deletes are refused on the main thread before any work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so either every table is emptied or, if one fails,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SearchState`");
      _db.execSQL("DELETE FROM `SearchRoot`");
      _db.execSQL("DELETE FROM `SearchDirTodo`");
      _db.execSQL("DELETE FROM `SearchVisited`");
      _db.execSQL("DELETE FROM `SearchFile`");
      _db.execSQL("DELETE FROM `SearchGame`");
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, so the transaction is always closed before the
      // cleanup steps.
      super.endTransaction();
      // A full checkpoint copies write-ahead log pages back into the main file so the following
      // VACUUM can shrink it; the cursor is closed right away since only the side effect is
      // wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when the caller holds an outer transaction
      // the file is left unshrunk rather than failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here has a full-text shadow table and no view depends
    // on these tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only about changes to these six table names; a table added to the
    // schema but missing here would change without notifying them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SearchState","SearchRoot","SearchDirTodo","SearchVisited","SearchFile","SearchGame");
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are declared, so upgrades rely on migrations supplied by the builder
    // or on destructive recreation.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // An empty set means the builder need not be given any automatic migration spec instances.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public SearchDao getSearchDao() {
    // Fast path without locking once the DAO exists.
    if (_searchDao != null) {
      return _searchDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock so two threads racing past the first check still build
        // only one SearchDaoImpl.
        if(_searchDao == null) {
          _searchDao = new SearchDaoImpl(this);
        }
        return _searchDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Tells the database which type converter classes SearchDaoImpl needs, so it can check that
    // they were provided before the DAO is used.
    _typeConvertersMap.put(SearchDao.class, SearchDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
