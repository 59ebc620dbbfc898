/*
 * Stores and reads rows of the SQLite table SgfDbFile through Room and maps them to two record
 * types. LevelRecord holds seven columns and GameRecord holds every column. Reads borrow a pooled
 * RoomSQLiteQuery, bind arguments, walk a Cursor and release both in a finally block. Writes
 * either run the insertion adapter or borrow one of seven precompiled SharedSQLiteStatement
 * objects created in the constructor, and each runs inside its own transaction. Each public method
 * checks first that the caller is not inside a suspending Room transaction, so callers must make
 * these blocking calls off that path.
 */
package app.sgf;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Implements GameStore by hand-mapping cursor columns to record fields by position or by name. The
 * mapping from record field to column is fixed and differs from the field names: for GameRecord,
 * name is externalUri, guid is serverId, levelsMax is locallyModified, collectionIcon is
 * displayName, collectionDesc is mimetype, visible is directory, updated is modified, sgfSize is
 * externalUpdatePending and state is sourceUri.
 */
public final class SgfFileDaoImpl implements GameStore
{
  /**
   * Database that supplies every query, compiled statement and transaction in this class; it is
   * shared with the adapter and every statement below.
   */
  private final RoomDatabase db;

  /**
   * Builds and binds the single INSERT used by insert(); it binds all twelve columns from a
   * GameRecord.
   */
  private final EntityInsertionAdapter<GameRecord> insertionAdapter;

  /**
   * Deletes one row by uid; it is used by countSolvedLevels.
   */
  private final SharedSQLiteStatement deleteByUidStatement;

  /**
   * Sets displayName and both timestamps by uid; it is used by updateLevel.
   */
  private final SharedSQLiteStatement updateNameAndModifiedStatement;

  /**
   * Overwrites externalUri by uid; it is used by updateLevelState.
   */
  private final SharedSQLiteStatement updateExternalUriStatement;

  /**
   * Replaces sgf and both timestamps for rows matched by parent and displayName; it is used by
   * updateGame.
   */
  private final SharedSQLiteStatement updateSgfByParentAndNameStatement;

  /**
   * Replaces sgf and both timestamps for rows matched by externalUri; it is used by insertSgf.
   */
  private final SharedSQLiteStatement updateSgfByExternalUriStatement;

  /**
   * Replaces sgf, displayName, both timestamps and externalUpdatePending for rows matched by
   * externalUri; it is used by updateGameSgf.
   */
  private final SharedSQLiteStatement updateSgfAndNameStatement;

  /**
   * Nulls externalUpdatePending for rows matched by externalUri; it is used by countByName.
   */
  private final SharedSQLiteStatement clearPendingUpdateStatement;

  /**
   * Only stores SQL text and bind logic here. A SharedSQLiteStatement compiles its query when it
   * is acquired and reuses the compiled form while no other call holds it, so constructing the DAO
   * touches no table.
   */
  public SgfFileDaoImpl(RoomDatabase db)
  {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<GameRecord>(db)
    {
      @Override
      public String createQuery()
      {
        // nullif(?, 0) turns a rowId of 0 into NULL, so a fresh record gets a key from SQLite
        // instead of colliding on 0. With OR ABORT, a constraint conflict cancels just this
        // statement and throws, and insert() then rolls back.
        return "INSERT OR ABORT INTO `SgfDbFile` (`uid`,`parent`,`externalUri`,`serverId`,`locallyModified`,`displayName`,`mimetype`,`directory`,`modified`,`externalUpdatePending`,`sgf`,`sourceUri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GameRecord value)
      {
        // Placeholders are 1-based and follow the column order of the INSERT text above.
        // Reordering either side alone would write values into the wrong columns.
        statement.bindLong(1, value.rowId);
        if (value.collectionId == null)
        {
          statement.bindNull(2);
        }
        else
        {
          statement.bindLong(2, value.collectionId);
        }
        if (value.name == null)
        {
          statement.bindNull(3);
        }
        else
        {
          statement.bindString(3, value.name);
        }
        if (value.guid == null)
        {
          statement.bindNull(4);
        }
        else
        {
          statement.bindString(4, value.guid);
        }
        if (value.levelsMax == null)
        {
          statement.bindNull(5);
        }
        else
        {
          statement.bindLong(5, value.levelsMax);
        }
        if (value.collectionIcon == null)
        {
          statement.bindNull(6);
        }
        else
        {
          statement.bindString(6, value.collectionIcon);
        }
        if (value.collectionDesc == null)
        {
          statement.bindNull(7);
        }
        else
        {
          statement.bindString(7, value.collectionDesc);
        }
        // The boolean is stored as an integer because SQLite has no boolean type: true becomes 1
        // and false becomes 0, and the reads turn any non-zero value back into true.
        final int _tmp;
        _tmp = value.visible ? 1 : 0;
        statement.bindLong(8, _tmp);
        // updated is a primitive long and is always bound. A record with no timestamp therefore
        // stores 0, not NULL.
        statement.bindLong(9, value.updated);
        if (value.sgfSize == null)
        {
          statement.bindNull(10);
        }
        else
        {
          statement.bindLong(10, value.sgfSize);
        }
        if (value.sgf == null)
        {
          statement.bindNull(11);
        }
        else
        {
          // The game data is bound as raw bytes so no text encoding is applied on the way into the
          // sgf column.
          statement.bindBlob(11, value.sgf);
        }
        if (value.state == null)
        {
          statement.bindNull(12);
        }
        else
        {
          statement.bindString(12, value.state);
        }
      }
    };
    this.deleteByUidStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "DELETE FROM SgfDbFile WHERE uid==?";
        return _query;
      }
    };
    this.updateNameAndModifiedStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        // SQLite matches identifiers without regard to case, so locallymodified here is the same
        // column as locallyModified elsewhere.
        final String _query = "UPDATE SgfDbFile SET displayName=?, modified=?, locallymodified=? WHERE uid==?";
        return _query;
      }
    };
    this.updateExternalUriStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "UPDATE SgfDbFile SET externalUri=? WHERE uid==?";
        return _query;
      }
    };
    this.updateSgfByParentAndNameStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "UPDATE SgfDbFile SET sgf=?, modified=?, locallyModified=? WHERE parent==? AND displayName=?";
        return _query;
      }
    };
    this.updateSgfByExternalUriStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "UPDATE SgfDbFile SET sgf=?, modified=?, locallyModified=? WHERE externalUri==?";
        return _query;
      }
    };
    this.updateSgfAndNameStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "UPDATE SgfDbFile SET sgf=?, displayName=?, modified=?, locallyModified=?, externalUpdatePending=? WHERE externalUri==?";
        return _query;
      }
    };
    this.clearPendingUpdateStatement = new SharedSQLiteStatement(db)
    {
      @Override
      public String createQuery()
      {
        final String _query = "UPDATE SgfDbFile SET externalUpdatePending=NULL WHERE externalUri==?";
        return _query;
      }
    };
  }

  /**
   * Maps each matching row to a LevelRecord, in whatever order SQLite returns them, and returns an
   * empty list when nothing matches.
   */
  @Override
  public List<LevelRecord> listLevels(long collectionId)
  {
    // The OR also admits every row that has an externalUri, whatever its parent. For example, with
    // collectionId 3 and rows (uid 1, parent 3, no uri), (uid 2, parent 4, uri "x") and (uid 3,
    // parent 4, no uri), the result holds uids 1 and 2.
    final String _sql = "SELECT uid, parent, externalUri, displayname, mimetype, directory, modified FROM SgfDbFile WHERE parent=? OR externalUri is NOT NULL";
    // The second argument is the number of placeholders. It must match the count of ? in the SQL,
    // or binding index 1 fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    // Room throws here if the thread is inside a suspending transaction, because this blocking
    // call could otherwise deadlock it.
    db.assertNotSuspendingTransaction();
    // The cursor is not copied (false) and cannot be cancelled (null). It stays tied to the query
    // until the finally block closes it.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      // Sizing the list from getCount avoids regrowth, and an empty result gives a zero-capacity
      // list.
      final List<LevelRecord> _result = new ArrayList<LevelRecord>(_cursor.getCount());
      while (_cursor.moveToNext())
      {
        final LevelRecord _item;
        _item = new app.sgf.LevelRecord();
        // Columns are read by position, so this mapping depends on the order in the SELECT list.
        // Position 3 (displayname) feeds spec, 4 (mimetype) feeds state, 5 (directory) feeds
        // solved and 6 (modified) feeds lastVisit.
        _item.rowId = _cursor.getLong(0);
        if (_cursor.isNull(1))
        {
          _item.collectionId = null;
        }
        else
        {
          _item.collectionId = _cursor.getLong(1);
        }
        if (_cursor.isNull(2))
        {
          _item.name = null;
        }
        else
        {
          _item.name = _cursor.getString(2);
        }
        if (_cursor.isNull(3))
        {
          _item.spec = null;
        }
        else
        {
          _item.spec = _cursor.getString(3);
        }
        if (_cursor.isNull(4))
        {
          _item.state = null;
        }
        else
        {
          _item.state = _cursor.getString(4);
        }
        final int _tmp;
        _tmp = _cursor.getInt(5);
        // Any non-zero directory value reads as solved.
        _item.solved = (_tmp != 0);
        _item.lastVisit = _cursor.getLong(6);
        _result.add(_item);
      }
      return _result;
    }
    finally
    {
      // The cursor is closed before the query goes back to the pool, and this runs even when a
      // getter throws, so no pooled query is left bound.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose parent and displayName both match, or null when none do. Without
   * ORDER BY, which duplicate comes first is up to SQLite.
   */
  @Override
  public LevelRecord findLevel(long collectionId, String name)
  {
    final String _sql = "SELECT uid, parent, externalUri, displayname, mimetype, directory, modified FROM SgfDbFile WHERE parent==? AND displayName=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    _argIndex = 2;
    // Binding null makes the comparison displayName=NULL, which is never true in SQL, so a null
    // name always yields null.
    if (name == null)
    {
      _statement.bindNull(_argIndex);
    }
    else
    {
      _statement.bindString(_argIndex, name);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final LevelRecord _result;
      if(_cursor.moveToFirst())
      {
        _result = new app.sgf.LevelRecord();
        _result.rowId = _cursor.getLong(0);
        if (_cursor.isNull(1))
        {
          _result.collectionId = null;
        }
        else
        {
          _result.collectionId = _cursor.getLong(1);
        }
        if (_cursor.isNull(2))
        {
          _result.name = null;
        }
        else
        {
          _result.name = _cursor.getString(2);
        }
        if (_cursor.isNull(3))
        {
          _result.spec = null;
        }
        else
        {
          _result.spec = _cursor.getString(3);
        }
        if (_cursor.isNull(4))
        {
          _result.state = null;
        }
        else
        {
          _result.state = _cursor.getString(4);
        }
        final int _tmp;
        _tmp = _cursor.getInt(5);
        _result.solved = (_tmp != 0);
        _result.lastVisit = _cursor.getLong(6);
      }
      else
      {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one row by uid and returns null when that uid is absent.
   */
  @Override
  public LevelRecord getLevel(long rowId)
  {
    final String _sql = "SELECT uid, parent, externalUri, displayname, mimetype, directory, modified FROM SgfDbFile WHERE uid==?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rowId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final LevelRecord _result;
      if(_cursor.moveToFirst())
      {
        _result = new app.sgf.LevelRecord();
        _result.rowId = _cursor.getLong(0);
        if (_cursor.isNull(1))
        {
          _result.collectionId = null;
        }
        else
        {
          _result.collectionId = _cursor.getLong(1);
        }
        if (_cursor.isNull(2))
        {
          _result.name = null;
        }
        else
        {
          _result.name = _cursor.getString(2);
        }
        if (_cursor.isNull(3))
        {
          _result.spec = null;
        }
        else
        {
          _result.spec = _cursor.getString(3);
        }
        if (_cursor.isNull(4))
        {
          _result.state = null;
        }
        else
        {
          _result.state = _cursor.getString(4);
        }
        final int _tmp;
        _tmp = _cursor.getInt(5);
        _result.solved = (_tmp != 0);
        _result.lastVisit = _cursor.getLong(6);
      }
      else
      {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds no row. It returns the first row that has no parent and a truthy directory column, or
   * null when there is none.
   */
  @Override
  public LevelRecord createLevel()
  {
    // directory is used directly as the condition, so rows where it is 0 or NULL are skipped.
    final String _sql = "SELECT uid, parent, externalUri, displayname, mimetype, directory, modified FROM SgfDbFile WHERE  parent IS NULL AND directory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final LevelRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new app.sgf.LevelRecord();
        _result.rowId = _cursor.getLong(0);
        if (_cursor.isNull(1)) {
          _result.collectionId = null;
        } else {
          _result.collectionId = _cursor.getLong(1);
        }
        if (_cursor.isNull(2)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(2);
        }
        if (_cursor.isNull(3)) {
          _result.spec = null;
        } else {
          _result.spec = _cursor.getString(3);
        }
        if (_cursor.isNull(4)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getString(4);
        }
        final int _tmp;
        _tmp = _cursor.getInt(5);
        _result.solved = (_tmp != 0);
        _result.lastVisit = _cursor.getLong(6);
      } else {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Wraps the adapter call in its own transaction and returns the row id SQLite reports for the
   * new row.
   */
  @Override
  public long insert(GameRecord game)
  {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try
    {
      // With rowId 0, nullif makes uid NULL, and the returned id is the key SQLite chose. If rowId
      // is 12 and uid 12 already exists, OR ABORT throws and nothing is returned.
      final long _result = insertionAdapter.insertAndReturnId(game);
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      // If setTransactionSuccessful was not reached because the insert threw, ending the
      // transaction rolls it back.
      db.endTransaction();
    }
  }

  /**
   * Counts only rows whose parent equals collectionId. Unlike listLevels, rows with an externalUri
   * under another parent are not counted.
   */
  @Override
  public int countLevels(long collectionId)
  {
    final String _sql = "SELECT count(*) FROM SgfDbFile WHERE parent==?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final int _result;
      if(_cursor.moveToFirst())
      {
        _result = _cursor.getInt(0);
      }
      else
      {
        // count(*) always yields one row, so this branch is only a fallback. An empty match gives
        // 0 through the first branch.
        _result = 0;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes the row whose uid equals the argument and returns how many rows were removed, which is
   * 0 when no row has that uid.
   */
  @Override
  public int countSolvedLevels(long uid)
  {
    db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a new one if another call holds it. It
    // must be paired with release, which happens in the finally block.
    final SupportSQLiteStatement _stmt = deleteByUidStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, uid);
    db.beginTransaction();
    try
    {
      // executeUpdateDelete returns the number of rows the DELETE changed, and that count becomes
      // the method's result.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      // The statement is released only after the transaction ends, so it cannot be rebound by
      // another call while still in use here.
      deleteByUidStatement.release(_stmt);
    }
  }

  /**
   * Writes state into the externalUri column of the row with uid rowId and returns the number of
   * rows changed. A null state clears the column.
   */
  @Override
  public int updateLevelState(long rowId, String state)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateExternalUriStatement.acquire();
    int _argIndex = 1;
    if (state == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, rowId);
    db.beginTransaction();
    try
    {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      updateExternalUriStatement.release(_stmt);
    }
  }

  /**
   * Matches by externalUri and returns the most recently modified match, or null. A null argument
   * matches nothing because == with NULL is never true.
   */
  @Override
  public LevelRecord findLevelByName(String externalUri)
  {
    // ORDER BY modified DESC makes the choice among duplicates fixed: with matches modified at 5
    // and 9, the row at 9 is returned.
    final String _sql = "SELECT uid, parent, externalUri, displayname, mimetype, directory, modified FROM SgfDbFile WHERE externalUri==? ORDER BY modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (externalUri == null)
    {
      _statement.bindNull(_argIndex);
    }
    else
    {
      _statement.bindString(_argIndex, externalUri);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final LevelRecord _result;
      if(_cursor.moveToFirst())
      {
        _result = new app.sgf.LevelRecord();
        _result.rowId = _cursor.getLong(0);
        if (_cursor.isNull(1))
        {
          _result.collectionId = null;
        }
        else
        {
          _result.collectionId = _cursor.getLong(1);
        }
        if (_cursor.isNull(2))
        {
          _result.name = null;
        }
        else
        {
          _result.name = _cursor.getString(2);
        }
        if (_cursor.isNull(3))
        {
          _result.spec = null;
        }
        else
        {
          _result.spec = _cursor.getString(3);
        }
        if (_cursor.isNull(4))
        {
          _result.state = null;
        }
        else
        {
          _result.state = _cursor.getString(4);
        }
        final int _tmp;
        _tmp = _cursor.getInt(5);
        _result.solved = (_tmp != 0);
        _result.lastVisit = _cursor.getLong(6);
      }
      else
      {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Sets externalUpdatePending to NULL on every row with the given externalUri and returns how
   * many rows were updated, not a count read from the table.
   */
  @Override
  public int countByName(String externalUri)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = clearPendingUpdateStatement.acquire();
    int _argIndex = 1;
    if (externalUri == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, externalUri);
    }
    db.beginTransaction();
    try
    {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      clearPendingUpdateStatement.release(_stmt);
    }
  }

  /**
   * Renames the row with this uid and stamps it. Both timestamp columns receive the same value, so
   * updateLevel(7, "A", 42) leaves displayName "A", modified 42 and locallymodified 42 on uid 7
   * and returns 1, or 0 if uid 7 is absent.
   */
  @Override
  public int updateLevel(long uid, String name, long modified)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateNameAndModifiedStatement.acquire();
    int _argIndex = 1;
    if (name == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    // The same value goes to placeholders 2 and 3, which are modified and locallymodified in the
    // SET list.
    _stmt.bindLong(_argIndex, modified);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, modified);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, uid);
    db.beginTransaction();
    try
    {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      updateNameAndModifiedStatement.release(_stmt);
    }
  }

  /**
   * Updates every row with this externalUri, not just one, and returns the count. The stamp fills
   * modified, locallyModified and externalUpdatePending alike.
   */
  @Override
  public int updateGameSgf(String externalUri, String name, byte[] sgf, long stamp)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateSgfAndNameStatement.acquire();
    int _argIndex = 1;
    if (sgf == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindBlob(_argIndex, sgf);
    }
    _argIndex = 2;
    if (name == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 3;
    // Placeholders 3, 4 and 5 are the three stamp columns in SET order. For stamp 42, each of
    // modified, locallyModified and externalUpdatePending becomes 42.
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 6;
    // A null externalUri binds NULL, which == never matches, so the update changes 0 rows.
    if (externalUri == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, externalUri);
    }
    db.beginTransaction();
    try
    {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      updateSgfAndNameStatement.release(_stmt);
    }
  }

  /**
   * Reads every column of the row with this uid into a GameRecord, or returns null when it is
   * absent.
   */
  @Override
  public GameRecord getGame(long rowId)
  {
    final String _sql = "SELECT * FROM SgfDbFile WHERE uid==?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rowId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      // Columns are found by name because SELECT * follows the table's column order. A missing
      // column makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfExternalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUri");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfLocallyModified = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModified");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfMimetype = CursorUtil.getColumnIndexOrThrow(_cursor, "mimetype");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "directory");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfExternalUpdatePending = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatePending");
      final int _cursorIndexOfSgf = CursorUtil.getColumnIndexOrThrow(_cursor, "sgf");
      final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
      final GameRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new GameRecord();
        _result.rowId = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfParent)) {
          _result.collectionId = null;
        } else {
          _result.collectionId = _cursor.getLong(_cursorIndexOfParent);
        }
        if (_cursor.isNull(_cursorIndexOfExternalUri)) {
          _result.name = null;
        } else {
          // The externalUri column fills name, the mirror of bind parameter 3 in the insertion
          // adapter.
          _result.name = _cursor.getString(_cursorIndexOfExternalUri);
        }
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _result.guid = null;
        } else {
          _result.guid = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfLocallyModified)) {
          _result.levelsMax = null;
        } else {
          // locallyModified fills levelsMax and displayName fills collectionIcon, matching how
          // bind writes them.
          _result.levelsMax = _cursor.getLong(_cursorIndexOfLocallyModified);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _result.collectionIcon = null;
        } else {
          _result.collectionIcon = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfMimetype)) {
          _result.collectionDesc = null;
        } else {
          _result.collectionDesc = _cursor.getString(_cursorIndexOfMimetype);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDirectory);
        // Any non-zero value in directory becomes true for visible, the reverse of the 1/0
        // encoding in bind.
        _result.visible = _tmp != 0;
        _result.updated = _cursor.getLong(_cursorIndexOfModified);
        if (_cursor.isNull(_cursorIndexOfExternalUpdatePending)) {
          _result.sgfSize = null;
        } else {
          // externalUpdatePending fills sgfSize, so a pending value written by updateGameSgf
          // appears here as that stamp, and a row cleared by countByName gives null.
          _result.sgfSize = _cursor.getLong(_cursorIndexOfExternalUpdatePending);
        }
        if (_cursor.isNull(_cursorIndexOfSgf)) {
          _result.sgf = null;
        } else {
          _result.sgf = _cursor.getBlob(_cursorIndexOfSgf);
        }
        if (_cursor.isNull(_cursorIndexOfSourceUri)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getString(_cursorIndexOfSourceUri);
        }
      } else {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts every row in the table, including directory rows.
   */
  @Override
  public int countGames()
  {
    final String _sql = "SELECT count(*) FROM SgfDbFile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final int _result;
      if(_cursor.moveToFirst())
      {
        _result = _cursor.getInt(0);
      }
      else
      {
        _result = 0;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts nothing. It overwrites sgf and both timestamps on rows with this externalUri and
   * returns the number changed, so a caller sees 0 when no such row exists.
   */
  @Override
  public int insertSgf(String externalUri, byte[] sgf, long stamp)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateSgfByExternalUriStatement.acquire();
    int _argIndex = 1;
    if (sgf == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindBlob(_argIndex, sgf);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 4;
    if (externalUri == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, externalUri);
    }
    db.beginTransaction();
    try
    {
      // The count may exceed 1 when several rows share the externalUri, since all of them are
      // updated.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      updateSgfByExternalUriStatement.release(_stmt);
    }
  }

  /**
   * The full-row counterpart of findLevel, with the same filter. Without ORDER BY, which duplicate
   * comes first is up to SQLite, and a null name finds nothing.
   */
  @Override
  public GameRecord findGame(long collectionId, String name)
  {
    final String _sql = "SELECT * FROM SgfDbFile WHERE parent==? AND displayName=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    _argIndex = 2;
    if (name == null)
    {
      _statement.bindNull(_argIndex);
    }
    else
    {
      _statement.bindString(_argIndex, name);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfExternalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUri");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfLocallyModified = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModified");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfMimetype = CursorUtil.getColumnIndexOrThrow(_cursor, "mimetype");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "directory");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfExternalUpdatePending = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatePending");
      final int _cursorIndexOfSgf = CursorUtil.getColumnIndexOrThrow(_cursor, "sgf");
      final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
      final GameRecord _result;
      if(_cursor.moveToFirst())
      {
        _result = new GameRecord();
        _result.rowId = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfParent))
        {
          _result.collectionId = null;
        }
        else
        {
          _result.collectionId = _cursor.getLong(_cursorIndexOfParent);
        }
        if (_cursor.isNull(_cursorIndexOfExternalUri))
        {
          _result.name = null;
        }
        else
        {
          _result.name = _cursor.getString(_cursorIndexOfExternalUri);
        }
        if (_cursor.isNull(_cursorIndexOfServerId))
        {
          _result.guid = null;
        }
        else
        {
          _result.guid = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfLocallyModified))
        {
          _result.levelsMax = null;
        }
        else
        {
          _result.levelsMax = _cursor.getLong(_cursorIndexOfLocallyModified);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName))
        {
          _result.collectionIcon = null;
        }
        else
        {
          _result.collectionIcon = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfMimetype))
        {
          _result.collectionDesc = null;
        }
        else
        {
          _result.collectionDesc = _cursor.getString(_cursorIndexOfMimetype);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDirectory);
        _result.visible = _tmp != 0;
        _result.updated = _cursor.getLong(_cursorIndexOfModified);
        if (_cursor.isNull(_cursorIndexOfExternalUpdatePending))
        {
          _result.sgfSize = null;
        }
        else
        {
          _result.sgfSize = _cursor.getLong(_cursorIndexOfExternalUpdatePending);
        }
        if (_cursor.isNull(_cursorIndexOfSgf))
        {
          _result.sgf = null;
        }
        else
        {
          _result.sgf = _cursor.getBlob(_cursorIndexOfSgf);
        }
        if (_cursor.isNull(_cursorIndexOfSourceUri))
        {
          _result.state = null;
        }
        else
        {
          _result.state = _cursor.getString(_cursorIndexOfSourceUri);
        }
      }
      else
      {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The full-row counterpart of createLevel. It reads the first parentless row with a truthy
   * directory column and creates nothing.
   */
  @Override
  public GameRecord createGame()
  {
    // An absent row gives null, not a new record, so callers must handle that case themselves.
    final String _sql = "SELECT * FROM SgfDbFile WHERE parent IS NULL AND directory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfExternalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUri");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfLocallyModified = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModified");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfMimetype = CursorUtil.getColumnIndexOrThrow(_cursor, "mimetype");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "directory");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfExternalUpdatePending = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatePending");
      final int _cursorIndexOfSgf = CursorUtil.getColumnIndexOrThrow(_cursor, "sgf");
      final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
      final GameRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new GameRecord();
        _result.rowId = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfParent)) {
          _result.collectionId = null;
        } else {
          _result.collectionId = _cursor.getLong(_cursorIndexOfParent);
        }
        if (_cursor.isNull(_cursorIndexOfExternalUri)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfExternalUri);
        }
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _result.guid = null;
        } else {
          _result.guid = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfLocallyModified)) {
          _result.levelsMax = null;
        } else {
          _result.levelsMax = _cursor.getLong(_cursorIndexOfLocallyModified);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _result.collectionIcon = null;
        } else {
          _result.collectionIcon = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfMimetype)) {
          _result.collectionDesc = null;
        } else {
          _result.collectionDesc = _cursor.getString(_cursorIndexOfMimetype);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDirectory);
        _result.visible = _tmp != 0;
        _result.updated = _cursor.getLong(_cursorIndexOfModified);
        if (_cursor.isNull(_cursorIndexOfExternalUpdatePending)) {
          _result.sgfSize = null;
        } else {
          _result.sgfSize = _cursor.getLong(_cursorIndexOfExternalUpdatePending);
        }
        if (_cursor.isNull(_cursorIndexOfSgf)) {
          _result.sgf = null;
        } else {
          _result.sgf = _cursor.getBlob(_cursorIndexOfSgf);
        }
        if (_cursor.isNull(_cursorIndexOfSourceUri)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getString(_cursorIndexOfSourceUri);
        }
      } else {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first full row with this externalUri, or null. A null argument matches nothing.
   */
  @Override
  public GameRecord findGameByName(String externalUri)
  {
    // Unlike findLevelByName this query has no ORDER BY, so with duplicate externalUri values the
    // row returned is not tied to modified.
    final String _sql = "SELECT * FROM SgfDbFile WHERE externalUri==?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (externalUri == null)
    {
      _statement.bindNull(_argIndex);
    }
    else
    {
      _statement.bindString(_argIndex, externalUri);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try
    {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfExternalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUri");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfLocallyModified = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModified");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfMimetype = CursorUtil.getColumnIndexOrThrow(_cursor, "mimetype");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "directory");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfExternalUpdatePending = CursorUtil.getColumnIndexOrThrow(_cursor, "externalUpdatePending");
      final int _cursorIndexOfSgf = CursorUtil.getColumnIndexOrThrow(_cursor, "sgf");
      final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
      final GameRecord _result;
      if(_cursor.moveToFirst())
      {
        _result = new GameRecord();
        _result.rowId = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfParent))
        {
          _result.collectionId = null;
        }
        else
        {
          _result.collectionId = _cursor.getLong(_cursorIndexOfParent);
        }
        if (_cursor.isNull(_cursorIndexOfExternalUri))
        {
          _result.name = null;
        }
        else
        {
          _result.name = _cursor.getString(_cursorIndexOfExternalUri);
        }
        if (_cursor.isNull(_cursorIndexOfServerId))
        {
          _result.guid = null;
        }
        else
        {
          _result.guid = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfLocallyModified))
        {
          _result.levelsMax = null;
        }
        else
        {
          _result.levelsMax = _cursor.getLong(_cursorIndexOfLocallyModified);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName))
        {
          _result.collectionIcon = null;
        }
        else
        {
          _result.collectionIcon = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfMimetype))
        {
          _result.collectionDesc = null;
        }
        else
        {
          _result.collectionDesc = _cursor.getString(_cursorIndexOfMimetype);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDirectory);
        _result.visible = _tmp != 0;
        _result.updated = _cursor.getLong(_cursorIndexOfModified);
        if (_cursor.isNull(_cursorIndexOfExternalUpdatePending))
        {
          _result.sgfSize = null;
        }
        else
        {
          _result.sgfSize = _cursor.getLong(_cursorIndexOfExternalUpdatePending);
        }
        if (_cursor.isNull(_cursorIndexOfSgf))
        {
          _result.sgf = null;
        }
        else
        {
          _result.sgf = _cursor.getBlob(_cursorIndexOfSgf);
        }
        if (_cursor.isNull(_cursorIndexOfSourceUri))
        {
          _result.state = null;
        }
        else
        {
          _result.state = _cursor.getString(_cursorIndexOfSourceUri);
        }
      }
      else
      {
        _result = null;
      }
      return _result;
    }
    finally
    {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Overwrites sgf and stamps both timestamps on rows matched by parent and displayName, and
   * returns how many changed. A null displayName matches nothing and gives 0.
   */
  @Override
  public int updateGame(long collectionId, String displayName, byte[] sgf, long stamp)
  {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateSgfByParentAndNameStatement.acquire();
    int _argIndex = 1;
    if (sgf == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindBlob(_argIndex, sgf);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 4;
    // The key arguments come after the SET values because the placeholders run in text order: sgf,
    // modified, locallyModified, parent, then displayName.
    _stmt.bindLong(_argIndex, collectionId);
    _argIndex = 5;
    if (displayName == null)
    {
      _stmt.bindNull(_argIndex);
    }
    else
    {
      _stmt.bindString(_argIndex, displayName);
    }
    db.beginTransaction();
    try
    {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    }
    finally
    {
      db.endTransaction();
      updateSgfByParentAndNameStatement.release(_stmt);
    }
  }

  /**
   * Returns an empty list because every field maps onto a SQLite type directly, so no type
   * converter is needed.
   */
  public static List<Class<?>> getRequiredConverters()
  {
    return Collections.emptyList();
  }
}
