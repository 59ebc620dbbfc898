/*
 * Defines a Room database with one table, `SgfDbFile`, and its data access object.
 * `createOpenHelper` wires a `RoomOpenHelper` delegate that creates the schema at version 2, drops
 * it on destructive migration and checks the on-disk table against the expected columns and
 * indexes on open. `onOpen` stores the database and starts the invalidation tracker, which watches
 * only `SgfDbFile`. The `GameStore` object is built lazily on first request, and one instance is
 * shared by all callers.
 */
package net.alromex.android.datastore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.sgf.GameStore;
import app.sgf.SgfFileDaoImpl;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SgfDbStore_Impl extends SgfDbStore {
  // Volatile, so that the unsynchronized first check in `getDocumentStore` sees a fully built
  // object once another thread has set it.
  private volatile GameStore sgfDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 2: `RoomOpenHelper` compares this with the version stored in the file and
    // then creates, migrates or validates through the methods below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `uid` is assigned by SQLite on insert; `directory` and `modified` must never be null,
        // while every other column may be.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SgfDbFile` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT"
                + " NOT NULL, `parent` INTEGER, `externalUri` TEXT, `serverId` TEXT,"
                + " `locallyModified` INTEGER, `displayName` TEXT, `mimetype` TEXT, `directory`"
                + " INTEGER NOT NULL, `modified` INTEGER NOT NULL, `externalUpdatePending`"
                + " INTEGER, `sgf` BLOB, `sourceUri` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_SgfDbFile_modified` ON `SgfDbFile`"
                + " (`modified`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_SgfDbFile_parent` ON `SgfDbFile` (`parent`)");
        // Rows under the same parent cannot share both `externalUri` and `displayName`. SQLite
        // treats NULLs as distinct in unique indexes, so rows whose `externalUri` or `parent` is
        // null never collide here.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SgfDbFile_parent_externalUri_displayName`"
                + " ON `SgfDbFile` (`parent`, `externalUri`, `displayName`)");
        // Each non-null external URI may appear in at most one row, so a second insert of the same
        // URI fails with a constraint error.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SgfDbFile_externalUri` ON `SgfDbFile`"
                + " (`externalUri`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_SgfDbFile_sourceUri` ON `SgfDbFile` (`sourceUri`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the schema identity hash, which must equal the first hash string passed
        // to `RoomOpenHelper` below, or opening the database reports a schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '056d652b1d0dce4f7d37dab15ff4e4a2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when a version change has no migration and destructive fallback applies; registered
        // callbacks are told after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `SgfDbFile`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored before the invalidation tracker is initialised, since the
        // tracker works through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers left behind by a migration before the schema
        // is validated.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected description of `SgfDbFile`: each column gives its name, type,
        // whether it is NOT NULL and its primary-key position, with `uid` as key column 1.
        final HashMap<String, TableInfo.Column> _columnsSgfDbFile = new HashMap<String, TableInfo.Column>(12);
        _columnsSgfDbFile.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("parent", new TableInfo.Column("parent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("externalUri", new TableInfo.Column("externalUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("serverId", new TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("locallyModified", new TableInfo.Column("locallyModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("mimetype", new TableInfo.Column("mimetype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("directory", new TableInfo.Column("directory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("externalUpdatePending", new TableInfo.Column("externalUpdatePending", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("sgf", new TableInfo.Column("sgf", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSgfDbFile.put("sourceUri", new TableInfo.Column("sourceUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSgfDbFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSgfDbFile = new HashSet<TableInfo.Index>(5);
        _indicesSgfDbFile.add(new TableInfo.Index("index_SgfDbFile_modified", false, Arrays.asList("modified"), Arrays.asList("ASC")));
        _indicesSgfDbFile.add(new TableInfo.Index("index_SgfDbFile_parent", false, Arrays.asList("parent"), Arrays.asList("ASC")));
        _indicesSgfDbFile.add(new TableInfo.Index("index_SgfDbFile_parent_externalUri_displayName", true, Arrays.asList("parent", "externalUri", "displayName"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSgfDbFile.add(new TableInfo.Index("index_SgfDbFile_externalUri", true, Arrays.asList("externalUri"), Arrays.asList("ASC")));
        _indicesSgfDbFile.add(new TableInfo.Index("index_SgfDbFile_sourceUri", false, Arrays.asList("sourceUri"), Arrays.asList("ASC")));
        final TableInfo _infoSgfDbFile = new TableInfo("SgfDbFile", _columnsSgfDbFile, _foreignKeysSgfDbFile, _indicesSgfDbFile);
        final TableInfo _existingSgfDbFile = TableInfo.read(_db, "SgfDbFile");
        // Any difference in columns, indexes or foreign keys fails the open, and the message
        // carries both the expected and the found description.
        if (!_infoSgfDbFile.equals(_existingSgfDbFile)) {
          return new RoomOpenHelper.ValidationResult(false, "SgfDbFile(net.alromex.android.datastore.SgfDbFile).\n"
                  + " Expected:\n" + _infoSgfDbFile + "\n"
                  + " Found:\n" + _existingSgfDbFile);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "056d652b1d0dce4f7d37dab15ff4e4a2", "c7c3c52742e024fd1ebac4b3c09a3795");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Runs inside a transaction. If the delete throws, `setTransactionSuccessful` is skipped and
    // `endTransaction` in the finally block rolls the delete back.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SgfDbFile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are registered, so observers are notified only about writes to
    // `SgfDbFile`.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SgfDbFile");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters that `GameStore` needs are supplied by `SgfFileDaoImpl`, so Room can check
    // that they were registered.
    _typeConvertersMap.put(GameStore.class, SgfFileDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so version changes rely on manual
    // migrations or the destructive path above.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public GameStore getDocumentStore() {
    // Double-checked creation: the lock is taken only while no instance exists, and the re-check
    // inside prevents two threads from each building one.
    if (sgfDao != null) {
      return sgfDao;
    } else {
      synchronized(this) {
        if(sgfDao == null) {
          sgfDao = new SgfFileDaoImpl(this);
        }
        return sgfDao;
      }
    }
  }
}
