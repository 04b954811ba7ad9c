/*
 * Room-backed data access for the `log` table. The constructor compiles each SQL statement once
 * and keeps it for reuse. Writes run inside explicit transactions, so a failed statement is rolled
 * back. Insert binds each LogEvent field to a positional parameter. getAllLogs maps every cursor
 * row back to a LogEvent and exposes the table as LiveData that re-queries when the table changes.
 * Pooled statements are acquired and released around each use.
 */
package app.log;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import storage.LogEvent;

public final class LogDaoImpl implements LogDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<LogEvent> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<LogEvent> deletionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement deleteByUsernameStatement;

  private final SharedSQLiteStatement deleteByTimeRangeStatement;

  private final SharedSQLiteStatement deleteByUsernameAndTimeRangeStatement;

  public LogDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Built once per DAO; the adapter caches the compiled INSERT and rebinds it on every call to
    // insert.
    this.insertionAdapter = new EntityInsertionAdapter<LogEvent>(database) {
      @Override
      public String createQuery() {
        // The ten placeholders match bind indexes 1 to 10 in the order listed. nullif turns an id
        // of 0 into NULL, so an event whose id was never set is not stored with id 0. OR ABORT
        // makes a constraint conflict fail the statement with an exception.
        return "INSERT OR ABORT INTO `log` (`timestamp`,`in_out`,`type`,`request_identifier`,`username`,`ip`,`packet_status`,`arg1`,`arg2`,`id`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LogEvent entity) {
        // Nullable String fields bind SQL NULL explicitly because bindString rejects a null value;
        // int fields are bound directly as longs.
        if (entity.getTimestamp() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getTimestamp());
        }
        statement.bindLong(2, entity.getDirection());
        statement.bindLong(3, entity.getPktType());
        statement.bindLong(4, entity.getRequestIdentifier());
        if (entity.getUsername() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUsername());
        }
        if (entity.getIp() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIp());
        }
        statement.bindLong(7, entity.getPktStatus());
        if (entity.getArg1() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getArg1());
        }
        if (entity.getArg2() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getArg2());
        }
        // The id is bound last to match its last position in the column list; a value of 0 reaches
        // the nullif in the query.
        statement.bindLong(10, entity.getId());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<LogEvent>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `log` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LogEvent entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Each shared statement compiles its SQL on first acquire and is reused after release.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from log";
      }
    };
    this.deleteByUsernameStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from log where username = ?";
      }
    };
    this.deleteByTimeRangeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from log where timestamp >= ? and timestamp <= ?";
      }
    };
    this.deleteByUsernameAndTimeRangeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from log where username = ? and timestamp >= ? and timestamp <= ?";
      }
    };
  }

  /**
   * Empty because every column maps to a String or an int, which Room handles without type
   * converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    // Throws if called from inside a suspending Room transaction, before any statement is taken
    // from the pool.
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      // Removes every row; if this throws, setTransactionSuccessful is skipped and endTransaction
      // rolls the deletion back.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released. Both steps sit in finally, so the
      // statement returns to its pool on success or failure.
      this.database.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void insert(final LogEvent event) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // A failure here, such as an OR ABORT conflict, leaves the transaction unmarked, so
      // endTransaction rolls the insert back and the exception propagates to the caller.
      this.insertionAdapter.insert(event);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public LiveData<List<LogEvent>> getAllLogs() {
    // Takes zero bind arguments; this one query object is shared by every re-run of the callable
    // below and is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from log", 0);
    // Observing the log table makes the callable run again whenever a write invalidates it, for
    // example after insert or deleteAll; false means the query runs outside a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"log"}, false, new Callable<List<LogEvent>>() {
      @Override
      public List<LogEvent> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column positions are resolved once per run rather than once per row; a missing column
          // throws instead of reading a wrong index.
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInOut = CursorUtil.getColumnIndexOrThrow(_cursor, "in_out");
          final int _cursorIndexOfPktType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfRequestIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "request_identifier");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfIp = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
          final int _cursorIndexOfPktStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_status");
          final int _cursorIndexOfArg1 = CursorUtil.getColumnIndexOrThrow(_cursor, "arg1");
          final int _cursorIndexOfArg2 = CursorUtil.getColumnIndexOrThrow(_cursor, "arg2");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Sized from the row count so the list does not grow during the loop; an empty table
          // yields an empty list, not null.
          final List<LogEvent> _result = new ArrayList<LogEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LogEvent _item;
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfInOut);
            final int _tmpPktType;
            _tmpPktType = _cursor.getInt(_cursorIndexOfPktType);
            final int _tmpRequestIdentifier;
            _tmpRequestIdentifier = _cursor.getInt(_cursorIndexOfRequestIdentifier);
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpIp;
            if (_cursor.isNull(_cursorIndexOfIp)) {
              _tmpIp = null;
            } else {
              _tmpIp = _cursor.getString(_cursorIndexOfIp);
            }
            final int _tmpPktStatus;
            _tmpPktStatus = _cursor.getInt(_cursorIndexOfPktStatus);
            final String _tmpArg1;
            if (_cursor.isNull(_cursorIndexOfArg1)) {
              _tmpArg1 = null;
            } else {
              _tmpArg1 = _cursor.getString(_cursorIndexOfArg1);
            }
            final String _tmpArg2;
            if (_cursor.isNull(_cursorIndexOfArg2)) {
              _tmpArg2 = null;
            } else {
              _tmpArg2 = _cursor.getString(_cursorIndexOfArg2);
            }
            // The constructor takes no id, so the id is read separately and set after
            // construction.
            _item = new LogEvent(_tmpTimestamp,_tmpDirection,_tmpPktType,_tmpRequestIdentifier,_tmpUsername,_tmpIp,_tmpPktStatus,_tmpArg1,_tmpArg2);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so that an exception while mapping rows does not leave the cursor
          // open.
          _cursor.close();
        }
      }

      // The pooled query is returned once the LiveData's callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
