/*
 * Implements the Room database for a single `log` table at schema version 1. One `LogDao` is
 * created on first request and shared by every caller. `createOpenHelper` builds the SQLite open
 * helper, whose delegate creates, drops and checks the schema and passes lifecycle events to any
 * registered callbacks. The invalidation tracker watches only `log`, and `clearAllTables` empties
 * that table and then compacts the file.
 */
package net.garnovan.android.sshserver.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.LogDao;
import app.log.LogDaoImpl;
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
public final class AppDatabase_Impl extends AppDatabase {

    // Volatile so the double-checked locking in `getLogDao` hands other threads a fully built DAO
    // rather than a partly constructed one.
    private volatile LogDao logDao;

    @Override
    public LogDao getLogDao() {
        // Fast path with no lock once the DAO exists.
        if (logDao != null) {
            return logDao;
        } else {
            synchronized (this) {
                // Checked again under the lock so that two threads which both saw null do not each
                // create a `LogDaoImpl`; every caller then gets the same instance.
                if(logDao == null) {
                    logDao = new LogDaoImpl(this);
                }
                return logDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // The delete, checkpoint and VACUUM below block on disk I/O, so this refuses to run on the
        // main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the DELETE throws, `setTransactionSuccessful` is never reached, so
            // `endTransaction` in the finally block rolls the delete back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `log`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends, so the deleted rows can be moved from the
            // write-ahead log into the main file. The cursor is closed at once because its rows
            // are not used.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction. It is therefore skipped when an outer
            // transaction is still open, for example when this method is called inside another
            // transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps are empty. Observers are
        // notified only for writes to `log`.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash string passed after the delegate equals the value that `createAllTables`
        // writes to `room_master_table`. On open, the stored value is compared with it to detect a
        // schema that no longer matches.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The three TEXT columns default to '' and only `arg1` and `arg2` may be null.
                // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. The column list
                // must stay in step with `onValidateSchema`.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `log` (`timestamp` TEXT NOT NULL DEFAULT '', `in_out` INTEGER NOT NULL, `type` INTEGER NOT NULL, `request_identifier` INTEGER NOT NULL, `username` TEXT NOT NULL DEFAULT '', `ip` TEXT NOT NULL DEFAULT '', `packet_status` INTEGER NOT NULL, `arg1` TEXT, `arg2` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 together with INSERT OR REPLACE keeps exactly one identity row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '250d89b32ec6455768e3f3f79342d2c7')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `log`");
                // `mCallbacks` is null when no callbacks were registered, so each loop here guards
                // against that.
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
                // Set before the tracker and the callbacks run, so both see the open database.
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
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each expected column records its name, type, NOT NULL flag, primary-key position
                // (1 only for `id`) and default. For example, an existing file whose `ip` column
                // allowed nulls would differ on the NOT NULL flag, and the comparison below would
                // fail.
                final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(10);
                _columnsLog.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("in_out", new TableInfo.Column("in_out", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("request_identifier", new TableInfo.Column("request_identifier", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("username", new TableInfo.Column("username", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("ip", new TableInfo.Column("ip", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("packet_status", new TableInfo.Column("packet_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("arg1", new TableInfo.Column("arg1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("arg2", new TableInfo.Column("arg2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLog = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesLog = new HashSet<>(0);
                final TableInfo _infoLog = new TableInfo("log", _columnsLog, _foreignKeysLog, _indicesLog);
                final TableInfo _existingLog = TableInfo.read(_db, "log");
                // On a mismatch, the invalid result carries the expected and actual table
                // descriptions in its message, so the open can be reported with both.
                if (!_infoLog.equals(_existingLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "log(net.garnovan.android.sshserver" +
                            ".models.SftpLog).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "250d89b32ec6455768e3f3f79342d2c7", "a7b55ab3851580b4b4dc1bed46a4796c");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so Room receives an empty list and needs no specs.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Lists the converters that `LogDaoImpl` depends on, keyed by the DAO interface, so Room
        // can check that they were supplied.
        _typeConvertersMap.put(LogDao.class, LogDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
