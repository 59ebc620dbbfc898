/*
 * Stores and reads the search index tables SearchState, SearchRoot, SearchFile, SearchGame,
 * SearchDirTodo and SearchVisited through one RoomDatabase, as the concrete form of the abstract
 * SearchDao. The constructor builds every insertion, deletion and update adapter, plus one
 * reusable SharedSQLiteStatement for each fixed UPDATE or DELETE. Most write methods then run a
 * single adapter call or statement inside their own transaction, while saveFile and insertGames
 * wrap the base class's logic in one transaction. Read methods take a pooled RoomSQLiteQuery, bind
 * its arguments, and map each cursor row to a new entity by column name. They close the cursor and
 * release the query in finally. All methods block the calling thread, and every method except
 * saveFile and insertGames first asserts that no suspending transaction is open.
 */
package app.search;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Holds one database reference and the adapters and statements built once in the constructor,
 * which are reused for the object's whole lifetime. The fields ending in _1 are the SearchVisited
 * versions of the SearchDirTodo statements with the same base name.
 */
public final class SearchDaoImpl extends SearchDao {
  /**
   * Every adapter and statement below is compiled against this instance, and every transaction in
   * this class is begun and ended on it.
   */
  private final RoomDatabase __db;

  /**
   * Backs saveState; INSERT OR REPLACE overwrites any existing SearchState row with the same id
   * instead of failing.
   */
  private final EntityInsertionAdapter<SearchState> __insertionAdapterOfSearchState;

  /**
   * Backs insertRoot; INSERT OR ABORT makes a conflicting row throw, and the surrounding
   * transaction is then rolled back.
   */
  private final EntityInsertionAdapter<SearchRoot> __insertionAdapterOfSearchRoot;

  /**
   * Backs insertGame; INSERT OR REPLACE means a game inserted with an existing non-zero id
   * replaces that row.
   */
  private final EntityInsertionAdapter<SearchGameRecord> __insertionAdapterOfSearchGameRecord;

  /**
   * Backs insertFile, with abort-on-conflict behaviour like the SearchRoot adapter.
   */
  private final EntityInsertionAdapter<SearchFile> __insertionAdapterOfSearchFile;

  /**
   * Backs insertDirTodo, with abort-on-conflict behaviour; the generated id is discarded by its
   * caller.
   */
  private final EntityInsertionAdapter<SearchDirTodo> __insertionAdapterOfSearchDirTodo;

  /**
   * Backs insertVisited; INSERT OR IGNORE turns a constraint conflict into a silent no-op.
   */
  private final EntityInsertionAdapter<SearchVisited> __insertionAdapterOfSearchVisited;

  /**
   * Deletes a SearchRoot by its id only; no other field of the entity is consulted.
   */
  private final EntityDeletionOrUpdateAdapter<SearchRoot> __deletionAdapterOfSearchRoot;

  /**
   * Deletes a SearchFile by id; used by touchFile.
   */
  private final EntityDeletionOrUpdateAdapter<SearchFile> __deletionAdapterOfSearchFile;

  /**
   * Rewrites every SearchFile column of the row whose id matches the entity's id; used by
   * updateFile.
   */
  private final EntityDeletionOrUpdateAdapter<SearchFile> __updateAdapterOfSearchFile;

  /**
   * Adds one to targetVersion of the SearchState row with id 1; run by clearState.
   */
  private final SharedSQLiteStatement __preparedStmtOfIncrementTargetVersion;

  /**
   * Writes the updateStartTime column of SearchState row 1; run by setLastUpdateTime.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStartTime;

  /**
   * Writes currentVersion and lastUpdateTime of SearchState row 1; run by updateRootVersions.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateVersions;

  /**
   * Sets currentVersion on the single SearchRoot chosen by id; run by setRootTargetVersion.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateRootCurrentVersion;

  /**
   * Sets targetVersion on SearchRoot rows; run by setCurrentVersion.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateRootTargetVersion;

  /**
   * Removes every SearchGame row belonging to one fileId; run by markFileDone.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteGamesByFile;

  /**
   * Removes SearchDirTodo rows with a given uri; run by removeRootByUri.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Removes SearchDirTodo rows of one root; run by deleteRoot.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRoot;

  /**
   * Empties SearchDirTodo; run by clearDirTodos.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Removes SearchVisited rows of one root; run by deleteVisitedByRoot.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRoot_1;

  /**
   * Empties SearchVisited; run by clearAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  /**
   * Each object built here supplies its SQL through createQuery and, where it has placeholders,
   * binds them by 1-based position. The library keeps and reuses one compiled statement per object
   * across calls, so the SQL text here is fixed for the DAO's lifetime.
   */
  public SearchDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchState = new EntityInsertionAdapter<SearchState>(__db) {
      @Override
      public String createQuery() {
        // The five placeholders match bind positions 1 to 5 in column order. Saving a state whose
        // id is 1 replaces the single row that every SearchState UPDATE statement below targets
        // with id==1.
        return "INSERT OR REPLACE INTO `SearchState` (`id`,`lastUpdateTime`,`currentVersion`,`updateStartTime`,`targetVersion`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchState entity) {
        // The id is bound exactly as given, with no nullif, so the caller decides which row is
        // written or replaced.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.lastUpdateTime);
        statement.bindLong(3, entity.currentVersion);
        statement.bindLong(4, entity.updateStartTime);
        statement.bindLong(5, entity.targetVersion);
      }
    };
    this.__insertionAdapterOfSearchRoot = new EntityInsertionAdapter<SearchRoot>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL instead of an id of 0, so an entity whose id is still 0 gets a
        // fresh key, while any non-zero id is inserted as given. For example, id 0 lets the
        // database choose the key, but id 5 collides if row 5 exists and aborts.
        return "INSERT OR ABORT INTO `SearchRoot` (`id`,`rootUri`,`currentVersion`,`targetVersion`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchRoot entity) {
        statement.bindLong(1, entity.id);
        // A null rootUri must be bound with bindNull, because bindString does not accept null; the
        // same pattern covers every nullable string and blob below.
        if (entity.rootUri == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.rootUri);
        }
        statement.bindLong(3, entity.currentVersion);
        statement.bindLong(4, entity.targetVersion);
      }
    };
    this.__insertionAdapterOfSearchGameRecord = new EntityInsertionAdapter<SearchGameRecord>(__db) {
      @Override
      public String createQuery() {
        // The columns do not share the entity's field names. version is stored in fileId, index in
        // gameNro, xSize and ySize in sizeX and sizeY, and sequence in packed. The two PlayerInfo
        // objects are flattened into the six blackname to whiterankInt columns.
        return "INSERT OR REPLACE INTO `SearchGame` (`id`,`root`,`fileId`,`gameNro`,`sizeX`,`sizeY`,`packed`,`startDate`,`handicap`,`komi`,`result`,`event`,`blackname`,`blackrank`,`blackrankInt`,`whitename`,`whiterank`,`whiterankInt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchGameRecord entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.root);
        // Position 3 is the fileId column, so the game's version field is what links it to a file
        // for markFileDone and getGamesForFile.
        statement.bindLong(3, entity.version);
        statement.bindLong(4, entity.index);
        statement.bindLong(5, entity.xSize);
        statement.bindLong(6, entity.ySize);
        if (entity.sequence == null) {
          statement.bindNull(7);
        } else {
          statement.bindBlob(7, entity.sequence);
        }
        if (entity.startDate == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.startDate);
        }
        if (entity.handicap == null) {
          statement.bindNull(9);
        } else {
          // handicap is a boxed integer that is unboxed and widened to long only after the null
          // check above, which avoids unboxing null.
          statement.bindLong(9, entity.handicap);
        }
        if (entity.komi == null) {
          statement.bindNull(10);
        } else {
          // komi is bound as a double but read back with getFloat, so only float precision
          // survives the round trip; a typical value like 6.5 comes back exactly.
          statement.bindDouble(10, entity.komi);
        }
        if (entity.result == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.result);
        }
        if (entity.event == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.event);
        }
        // A null black player writes NULL into all three black columns. A non-null player binds
        // its fields one by one, so a player whose name, rank and rankInt are all null stores the
        // same row as a null player. The readers then map that row back to a null black.
        if (entity.black != null) {
          if (entity.black.name == null) {
            statement.bindNull(13);
          } else {
            statement.bindString(13, entity.black.name);
          }
          if (entity.black.rank == null) {
            statement.bindNull(14);
          } else {
            statement.bindString(14, entity.black.rank);
          }
          if (entity.black.rankInt == null) {
            statement.bindNull(15);
          } else {
            statement.bindLong(15, entity.black.rankInt);
          }
        } else {
          statement.bindNull(13);
          statement.bindNull(14);
          statement.bindNull(15);
        }
        // White follows the same rule at positions 16 to 18, so black and white are nulled
        // independently of each other.
        if (entity.white != null) {
          if (entity.white.name == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, entity.white.name);
          }
          if (entity.white.rank == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, entity.white.rank);
          }
          if (entity.white.rankInt == null) {
            statement.bindNull(18);
          } else {
            statement.bindLong(18, entity.white.rankInt);
          }
        } else {
          statement.bindNull(16);
          statement.bindNull(17);
          statement.bindNull(18);
        }
      }
    };
    this.__insertionAdapterOfSearchFile = new EntityInsertionAdapter<SearchFile>(__db) {
      @Override
      public String createQuery() {
        // Same nullif(?, 0) key rule as SearchRoot; the root column holds the owning root's id as
        // a plain long.
        return "INSERT OR ABORT INTO `SearchFile` (`id`,`root`,`documentId`,`lastModified`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchFile entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.root);
        if (entity.documentId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.documentId);
        }
        statement.bindLong(4, entity.lastModified);
      }
    };
    this.__insertionAdapterOfSearchDirTodo = new EntityInsertionAdapter<SearchDirTodo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `SearchDirTodo` (`id`,`uri`,`root`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchDirTodo entity) {
        statement.bindLong(1, entity.id);
        if (entity.uri == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.uri);
        }
        statement.bindLong(3, entity.root);
      }
    };
    this.__insertionAdapterOfSearchVisited = new EntityInsertionAdapter<SearchVisited>(__db) {
      @Override
      public String createQuery() {
        // There is no id column, so a row is identified only by uri and root. Under OR IGNORE, a
        // conflicting insert leaves the table unchanged and insertAndReturnId yields -1.
        return "INSERT OR IGNORE INTO `SearchVisited` (`uri`,`root`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchVisited entity) {
        if (entity.uri == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.uri);
        }
        statement.bindLong(2, entity.root);
      }
    };
    this.__deletionAdapterOfSearchRoot = new EntityDeletionOrUpdateAdapter<SearchRoot>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so a SearchRoot with a stale or default id deletes nothing or the
        // wrong row.
        return "DELETE FROM `SearchRoot` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchRoot entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__deletionAdapterOfSearchFile = new EntityDeletionOrUpdateAdapter<SearchFile>(__db) {
      @Override
      public String createQuery() {
        // Deletion keys on id alone; documentId and root are ignored.
        return "DELETE FROM `SearchFile` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchFile entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfSearchFile = new EntityDeletionOrUpdateAdapter<SearchFile>(__db) {
      @Override
      public String createQuery() {
        // The SET clause writes id back to itself from position 1, and the WHERE clause uses
        // position 5, so both carry entity.id and the key never changes.
        return "UPDATE OR ABORT `SearchFile` SET `id` = ?,`root` = ?,`documentId` = ?,`lastModified` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SearchFile entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.root);
        if (entity.documentId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.documentId);
        }
        statement.bindLong(4, entity.lastModified);
        // Position 5 is the WHERE key; it must be the same id as position 1, or the update would
        // try to move the row to a different key.
        statement.bindLong(5, entity.id);
      }
    };
    this.__preparedStmtOfIncrementTargetVersion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The id==1 filter ties this statement to the single state row; if saveState has never
        // written id 1, the update matches zero rows.
        final String _query = "UPDATE SearchState SET targetVersion=targetVersion+1 WHERE id==1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStartTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only updateStartTime changes; lastUpdateTime is written solely by the updateVersions
        // statement.
        final String _query = "UPDATE SearchState SET updateStartTime=? WHERE id==1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVersions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 goes to currentVersion and parameter 2 to lastUpdateTime, matching
        // updateRootVersions' bind order.
        final String _query = "UPDATE SearchState SET currentVersion=?, lastUpdateTime=? WHERE id==1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRootCurrentVersion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the version value and parameter 2 is the row id, in that order.
        final String _query = "UPDATE SearchRoot SET currentVersion=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRootTargetVersion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, a single execution gives every SearchRoot row the same
        // targetVersion.
        final String _query = "UPDATE SearchRoot SET targetVersion=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGamesByFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The file row itself is kept; only its games are removed.
        final String _query = "DELETE FROM SearchGame WHERE fileId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A NULL parameter never satisfies uri=?, so binding null deletes nothing.
        final String _query = "DELETE FROM SearchDirTodo WHERE uri=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRoot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SearchDirTodo WHERE root=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SearchDirTodo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRoot_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SearchVisited WHERE root=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SearchVisited";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid reported for the insert; with OR REPLACE, saving id 1 again returns 1.
   */
  @Override
  public long saveState(final SearchState state) {
    // Throws if the call is made inside a suspending coroutine transaction on this database, which
    // these blocking methods must not join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful is reached only if the insert returned normally. An exception skips
    // it, and endTransaction in finally then rolls the insert back.
    try {
      final long _result = __insertionAdapterOfSearchState.insertAndReturnId(state);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int touchFile(final SearchFile file) {
    __db.assertNotSuspendingTransaction();
    // handle returns the rows affected by this one entity, and that count is added into _total.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfSearchFile.handle(file);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the new row's id. If the insert conflicts, OR ABORT throws, nothing is committed, and
   * no id is returned.
   */
  @Override
  public long insertRoot(final SearchRoot root) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSearchRoot.insertAndReturnId(root);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the game's row id. With an id of 0 a new key is chosen; with an existing non-zero id
   * the old row is replaced and its key returned.
   */
  @Override
  public long insertGame(final SearchGameRecord game) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSearchGameRecord.insertAndReturnId(game);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the new file's id, which getGamesForFile and markFileDone later receive as the fileId
   * argument.
   */
  @Override
  public long insertFile(final SearchFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSearchFile.insertAndReturnId(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Calls insert rather than insertAndReturnId, so the caller gets no key back and learns of a
   * conflict only through the thrown exception.
   */
  @Override
  public void insertDirTodo(final SearchDirTodo dirname) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchDirTodo.insert(dirname);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the new rowid, or -1 when OR IGNORE skipped a conflicting row, which lets a caller
   * tell a first visit from a repeat.
   */
  @Override
  public long insertVisited(final SearchVisited visited) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSearchVisited.insertAndReturnId(visited);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes to the SearchState row with id 1, not to SearchRoot: current becomes currentVersion and
   * last becomes lastUpdateTime. If row 1 is missing, nothing changes and no error is raised.
   */
  @Override
  public void updateRootVersions(final long current, final long last) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction and released in finally
    // after endTransaction, so it goes back to the adapter even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVersions.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, current);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, last);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVersions.release(_stmt);
    }
  }

  /**
   * Matches the row by file.id. If no row has that id, the update changes nothing and does not
   * throw.
   */
  @Override
  public void updateFile(final SearchFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSearchFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the base implementation inside a single transaction.
  @Override
  public void saveFile(final SearchFile file) {
    // Unlike the other methods, this one does not assert against a suspending transaction. Any DAO
    // calls the base method makes open nested transactions, which Android's SQLite folds into this
    // outer one, so an exception anywhere rolls all of them back.
    __db.beginTransaction();
    try {
      super.saveFile(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the base implementation inside a single transaction.
  @Override
  public void insertGames(final SearchFile file, final List<SearchGameRecord> games) {
    // The file and games reach the base method unchanged. Every write it makes through this DAO
    // commits together only once setTransactionSuccessful runs and the outer transaction ends.
    __db.beginTransaction();
    try {
      super.insertGames(file, games);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes nothing: it only increments targetVersion of SearchState row 1. For example, a
   * targetVersion of 4 becomes 5, and currentVersion is left unchanged.
   */
  @Override
  public void clearState() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementTargetVersion.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncrementTargetVersion.release(_stmt);
    }
  }

  /**
   * Stores time in the updateStartTime column of row 1, leaving lastUpdateTime as
   * updateRootVersions last set it.
   */
  @Override
  public void setLastUpdateTime(final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStartTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStartTime.release(_stmt);
    }
  }

  /**
   * Writes version into the currentVersion column of the SearchRoot whose id is root. For example,
   * root 3 and version 7 give row 3 currentVersion 7, and its targetVersion stays as it was.
   */
  @Override
  public void setRootTargetVersion(final int root, final long version) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRootCurrentVersion.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, version);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, root);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRootCurrentVersion.release(_stmt);
    }
  }

  /**
   * Writes version into the targetVersion column of every SearchRoot row, regardless of root, and
   * does not touch SearchState.
   */
  @Override
  public void setCurrentVersion(final long version) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRootTargetVersion.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, version);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRootTargetVersion.release(_stmt);
    }
  }

  /**
   * Deletes all SearchGame rows whose fileId equals id. For example, file 12 with three stored
   * games loses all three, and the SearchFile row for 12 is kept.
   */
  @Override
  public void markFileDone(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGamesByFile.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGamesByFile.release(_stmt);
    }
  }

  @Override
  public void clearDirTodos() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Deletes SearchDirTodo rows whose uri equals the argument. SearchRoot is not touched, and a
   * null uri deletes nothing because uri=NULL is never true in SQL.
   */
  @Override
  public void removeRootByUri(final String uri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (uri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Deletes only the SearchDirTodo rows of the given root. The SearchRoot row, its files and its
   * games remain.
   */
  @Override
  public void deleteRoot(final int root) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRoot.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, root);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRoot.release(_stmt);
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_1.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_1.release(_stmt);
    }
  }

  /**
   * Removes the SearchVisited rows of one root, so a later insertVisited for those uris succeeds
   * again instead of being ignored.
   */
  @Override
  public void deleteVisitedByRoot(final int root) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRoot_1.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, root);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRoot_1.release(_stmt);
    }
  }

  /**
   * Returns every SearchRoot row, or an empty list when the table is empty, never null.
   */
  @Override
  public List<SearchRoot> getAllRoots() {
    final String _sql = "SELECT * FROM SearchRoot";
    // The second argument is the placeholder count, 0 here. The pooled query is handed back by
    // release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means no cancellation is requested and the cursor is not copied, so rows are read from
    // the live cursor until it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; if a column is missing, the
      // lookup throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRootUri = CursorUtil.getColumnIndexOrThrow(_cursor, "rootUri");
      final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "currentVersion");
      final int _cursorIndexOfTargetVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "targetVersion");
      // The list is presized to the cursor's row count to avoid regrowth while rows are added.
      final List<SearchRoot> _result = new ArrayList<SearchRoot>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchRoot _item;
        _item = new SearchRoot();
        // The root id is read as an int, so any key above the int range would be truncated here.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfRootUri)) {
          _item.rootUri = null;
        } else {
          _item.rootUri = _cursor.getString(_cursorIndexOfRootUri);
        }
        _item.currentVersion = _cursor.getLong(_cursorIndexOfCurrentVersion);
        _item.targetVersion = _cursor.getLong(_cursorIndexOfTargetVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first root whose rootUri equals the argument, or null when none matches. A null
   * argument always returns null, since rootUri=NULL matches no row.
   */
  @Override
  public SearchRoot findRoot(final String rootDocId) {
    final String _sql = "SELECT * FROM SearchRoot WHERE rootUri=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (rootDocId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rootDocId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRootUri = CursorUtil.getColumnIndexOrThrow(_cursor, "rootUri");
      final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "currentVersion");
      final int _cursorIndexOfTargetVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "targetVersion");
      final SearchRoot _result;
      // Only the first row is mapped; if several roots shared a uri, the rest would be ignored.
      if(_cursor.moveToFirst()) {
        _result = new SearchRoot();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfRootUri)) {
          _result.rootUri = null;
        } else {
          _result.rootUri = _cursor.getString(_cursorIndexOfRootUri);
        }
        _result.currentVersion = _cursor.getLong(_cursorIndexOfCurrentVersion);
        _result.targetVersion = _cursor.getLong(_cursorIndexOfTargetVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts rows of SearchGame, not SearchRoot, and returns that total.
   */
  @Override
  public int countRoots() {
    final String _sql = "SELECT count(*) FROM SearchGame";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields exactly one row; the fallback of 0 covers only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the single state row with id 1, or null until saveState has written that id.
   */
  @Override
  public SearchState getState() {
    final String _sql = "SELECT * FROM SearchState WHERE id=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateTime");
      final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "currentVersion");
      final int _cursorIndexOfUpdateStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateStartTime");
      final int _cursorIndexOfTargetVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "targetVersion");
      final SearchState _result;
      if(_cursor.moveToFirst()) {
        _result = new SearchState();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.lastUpdateTime = _cursor.getLong(_cursorIndexOfLastUpdateTime);
        _result.currentVersion = _cursor.getLong(_cursorIndexOfCurrentVersion);
        _result.updateStartTime = _cursor.getLong(_cursorIndexOfUpdateStartTime);
        _result.targetVersion = _cursor.getLong(_cursorIndexOfTargetVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns up to limit games whose id is greater than start. For example, start 0 and limit 100
   * gives the first batch, and passing the largest returned id as the next start continues from
   * there. The query has no ORDER BY, so the row order is whatever SQLite's scan yields.
   */
  @Override
  public List<SearchGameRecord> getPendingGames(final long start, final int limit) {
    final String _sql = "SELECT * FROM SearchGame WHERE id>? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      // The fileId column is read into the version field, mirroring how insertGame stored it.
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "gameNro");
      final int _cursorIndexOfXSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeX");
      final int _cursorIndexOfYSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeY");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "packed");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfHandicap = CursorUtil.getColumnIndexOrThrow(_cursor, "handicap");
      final int _cursorIndexOfKomi = CursorUtil.getColumnIndexOrThrow(_cursor, "komi");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final int _cursorIndexOfBlack = CursorUtil.getColumnIndexOrThrow(_cursor, "blackname");
      final int _cursorIndexOfBlackRank = CursorUtil.getColumnIndexOrThrow(_cursor, "blackrank");
      final int _cursorIndexOfBlackRankInt = CursorUtil.getColumnIndexOrThrow(_cursor, "blackrankInt");
      final int _cursorIndexOfWhite = CursorUtil.getColumnIndexOrThrow(_cursor, "whitename");
      final int _cursorIndexOfWhiteRank = CursorUtil.getColumnIndexOrThrow(_cursor, "whiterank");
      final int _cursorIndexOfWhiteRankInt = CursorUtil.getColumnIndexOrThrow(_cursor, "whiterankInt");
      final List<SearchGameRecord> _result = new ArrayList<SearchGameRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PlayerInfo _tmpBlack;
        // A PlayerInfo is created only when at least one of the three black columns is non-NULL.
        // For example, a row with only blackrank set gives a player with null name and rankInt,
        // while three NULLs give a null black.
        if (! (_cursor.isNull(_cursorIndexOfBlack) && _cursor.isNull(_cursorIndexOfBlackRank) && _cursor.isNull(_cursorIndexOfBlackRankInt))) {
          _tmpBlack = new PlayerInfo();
          if (_cursor.isNull(_cursorIndexOfBlack)) {
            _tmpBlack.name = null;
          } else {
            _tmpBlack.name = _cursor.getString(_cursorIndexOfBlack);
          }
          if (_cursor.isNull(_cursorIndexOfBlackRank)) {
            _tmpBlack.rank = null;
          } else {
            _tmpBlack.rank = _cursor.getString(_cursorIndexOfBlackRank);
          }
          if (_cursor.isNull(_cursorIndexOfBlackRankInt)) {
            _tmpBlack.rankInt = null;
          } else {
            _tmpBlack.rankInt = _cursor.getInt(_cursorIndexOfBlackRankInt);
          }
        } else {
          _tmpBlack = null;
        }
        final PlayerInfo _tmpWhite;
        // White is rebuilt by the same three-column rule, independently of black.
        if (! (_cursor.isNull(_cursorIndexOfWhite) && _cursor.isNull(_cursorIndexOfWhiteRank) && _cursor.isNull(_cursorIndexOfWhiteRankInt))) {
          _tmpWhite = new PlayerInfo();
          if (_cursor.isNull(_cursorIndexOfWhite)) {
            _tmpWhite.name = null;
          } else {
            _tmpWhite.name = _cursor.getString(_cursorIndexOfWhite);
          }
          if (_cursor.isNull(_cursorIndexOfWhiteRank)) {
            _tmpWhite.rank = null;
          } else {
            _tmpWhite.rank = _cursor.getString(_cursorIndexOfWhiteRank);
          }
          if (_cursor.isNull(_cursorIndexOfWhiteRankInt)) {
            _tmpWhite.rankInt = null;
          } else {
            _tmpWhite.rankInt = _cursor.getInt(_cursorIndexOfWhiteRankInt);
          }
        } else {
          _tmpWhite = null;
        }
        final SearchGameRecord _item;
        _item = new SearchGameRecord();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.root = _cursor.getInt(_cursorIndexOfRoot);
        // version is read with getLong, matching the long used when it was bound into fileId.
        _item.version = _cursor.getLong(_cursorIndexOfVersion);
        _item.index = _cursor.getInt(_cursorIndexOfIndex);
        _item.xSize = _cursor.getInt(_cursorIndexOfXSize);
        _item.ySize = _cursor.getInt(_cursorIndexOfYSize);
        if (_cursor.isNull(_cursorIndexOfSequence)) {
          _item.sequence = null;
        } else {
          _item.sequence = _cursor.getBlob(_cursorIndexOfSequence);
        }
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _item.startDate = null;
        } else {
          _item.startDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        if (_cursor.isNull(_cursorIndexOfHandicap)) {
          _item.handicap = null;
        } else {
          _item.handicap = _cursor.getInt(_cursorIndexOfHandicap);
        }
        if (_cursor.isNull(_cursorIndexOfKomi)) {
          _item.komi = null;
        } else {
          // komi is read as a float, so a value stored as a double comes back only to float
          // precision.
          _item.komi = _cursor.getFloat(_cursorIndexOfKomi);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getString(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfEvent)) {
          _item.event = null;
        } else {
          _item.event = _cursor.getString(_cursorIndexOfEvent);
        }
        _item.black = _tmpBlack;
        _item.white = _tmpWhite;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns up to limit files whose id is greater than start, for batch walks by id. Like
   * getPendingGames, it has no ORDER BY.
   */
  @Override
  public List<SearchFile> getPendingFiles(final long start, final int limit) {
    final String _sql = "SELECT * FROM SearchFile WHERE id>? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final List<SearchFile> _result = new ArrayList<SearchFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchFile _item;
        _item = new SearchFile();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.root = _cursor.getInt(_cursorIndexOfRoot);
        if (_cursor.isNull(_cursorIndexOfDocumentId)) {
          _item.documentId = null;
        } else {
          _item.documentId = _cursor.getString(_cursorIndexOfDocumentId);
        }
        _item.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all games stored under one fileId, sorted by gameNro so they come back in the order
   * given by each game's index field. Returns an empty list when the file has no games.
   */
  @Override
  public List<SearchGameRecord> getGamesForFile(final long id) {
    final String _sql = "SELECT * FROM SearchGame WHERE fileId=? ORDER BY gameNro";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "gameNro");
      final int _cursorIndexOfXSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeX");
      final int _cursorIndexOfYSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeY");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "packed");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfHandicap = CursorUtil.getColumnIndexOrThrow(_cursor, "handicap");
      final int _cursorIndexOfKomi = CursorUtil.getColumnIndexOrThrow(_cursor, "komi");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final int _cursorIndexOfBlack = CursorUtil.getColumnIndexOrThrow(_cursor, "blackname");
      final int _cursorIndexOfBlackRank = CursorUtil.getColumnIndexOrThrow(_cursor, "blackrank");
      final int _cursorIndexOfBlackRankInt = CursorUtil.getColumnIndexOrThrow(_cursor, "blackrankInt");
      final int _cursorIndexOfWhite = CursorUtil.getColumnIndexOrThrow(_cursor, "whitename");
      final int _cursorIndexOfWhiteRank = CursorUtil.getColumnIndexOrThrow(_cursor, "whiterank");
      final int _cursorIndexOfWhiteRankInt = CursorUtil.getColumnIndexOrThrow(_cursor, "whiterankInt");
      final List<SearchGameRecord> _result = new ArrayList<SearchGameRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PlayerInfo _tmpBlack;
        if (! (_cursor.isNull(_cursorIndexOfBlack) && _cursor.isNull(_cursorIndexOfBlackRank) && _cursor.isNull(_cursorIndexOfBlackRankInt))) {
          _tmpBlack = new PlayerInfo();
          if (_cursor.isNull(_cursorIndexOfBlack)) {
            _tmpBlack.name = null;
          } else {
            _tmpBlack.name = _cursor.getString(_cursorIndexOfBlack);
          }
          if (_cursor.isNull(_cursorIndexOfBlackRank)) {
            _tmpBlack.rank = null;
          } else {
            _tmpBlack.rank = _cursor.getString(_cursorIndexOfBlackRank);
          }
          if (_cursor.isNull(_cursorIndexOfBlackRankInt)) {
            _tmpBlack.rankInt = null;
          } else {
            _tmpBlack.rankInt = _cursor.getInt(_cursorIndexOfBlackRankInt);
          }
        } else {
          _tmpBlack = null;
        }
        final PlayerInfo _tmpWhite;
        if (! (_cursor.isNull(_cursorIndexOfWhite) && _cursor.isNull(_cursorIndexOfWhiteRank) && _cursor.isNull(_cursorIndexOfWhiteRankInt))) {
          _tmpWhite = new PlayerInfo();
          if (_cursor.isNull(_cursorIndexOfWhite)) {
            _tmpWhite.name = null;
          } else {
            _tmpWhite.name = _cursor.getString(_cursorIndexOfWhite);
          }
          if (_cursor.isNull(_cursorIndexOfWhiteRank)) {
            _tmpWhite.rank = null;
          } else {
            _tmpWhite.rank = _cursor.getString(_cursorIndexOfWhiteRank);
          }
          if (_cursor.isNull(_cursorIndexOfWhiteRankInt)) {
            _tmpWhite.rankInt = null;
          } else {
            _tmpWhite.rankInt = _cursor.getInt(_cursorIndexOfWhiteRankInt);
          }
        } else {
          _tmpWhite = null;
        }
        final SearchGameRecord _item;
        _item = new SearchGameRecord();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.root = _cursor.getInt(_cursorIndexOfRoot);
        _item.version = _cursor.getLong(_cursorIndexOfVersion);
        _item.index = _cursor.getInt(_cursorIndexOfIndex);
        _item.xSize = _cursor.getInt(_cursorIndexOfXSize);
        _item.ySize = _cursor.getInt(_cursorIndexOfYSize);
        if (_cursor.isNull(_cursorIndexOfSequence)) {
          _item.sequence = null;
        } else {
          _item.sequence = _cursor.getBlob(_cursorIndexOfSequence);
        }
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _item.startDate = null;
        } else {
          _item.startDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        if (_cursor.isNull(_cursorIndexOfHandicap)) {
          _item.handicap = null;
        } else {
          _item.handicap = _cursor.getInt(_cursorIndexOfHandicap);
        }
        if (_cursor.isNull(_cursorIndexOfKomi)) {
          _item.komi = null;
        } else {
          _item.komi = _cursor.getFloat(_cursorIndexOfKomi);
        }
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _item.result = null;
        } else {
          _item.result = _cursor.getString(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfEvent)) {
          _item.event = null;
        } else {
          _item.event = _cursor.getString(_cursorIndexOfEvent);
        }
        _item.black = _tmpBlack;
        _item.white = _tmpWhite;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up a file by owning root and document id and returns the first match, or null. A null
   * docId always returns null because documentId=NULL matches nothing.
   */
  @Override
  public SearchFile findFileByDocId(final int root, final String docId) {
    final String _sql = "SELECT * FROM SearchFile WHERE root=? AND documentId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, root);
    _argIndex = 2;
    if (docId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final SearchFile _result;
      if(_cursor.moveToFirst()) {
        _result = new SearchFile();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.root = _cursor.getInt(_cursorIndexOfRoot);
        if (_cursor.isNull(_cursorIndexOfDocumentId)) {
          _result.documentId = null;
        } else {
          _result.documentId = _cursor.getString(_cursorIndexOfDocumentId);
        }
        _result.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the file with this id, or null when it has been deleted, for example by touchFile.
   */
  @Override
  public SearchFile getFile(final long id) {
    final String _sql = "SELECT * FROM SearchFile WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final SearchFile _result;
      if(_cursor.moveToFirst()) {
        _result = new SearchFile();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.root = _cursor.getInt(_cursorIndexOfRoot);
        if (_cursor.isNull(_cursorIndexOfDocumentId)) {
          _result.documentId = null;
        } else {
          _result.documentId = _cursor.getString(_cursorIndexOfDocumentId);
        }
        _result.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SearchDirTodo getDirTodo(final long start, final int root) {
    final String _sql = "SELECT * FROM SearchDirTodo WHERE id>? and root=? ORDER BY id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, root);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfRoot = CursorUtil.getColumnIndexOrThrow(_cursor, "root");
      final SearchDirTodo _result;
      if(_cursor.moveToFirst()) {
        _result = new SearchDirTodo();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _result.uri = null;
        } else {
          _result.uri = _cursor.getString(_cursorIndexOfUri);
        }
        _result.root = _cursor.getInt(_cursorIndexOfRoot);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list, meaning this DAO's queries rely on no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
