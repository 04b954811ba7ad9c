package net.garnovan.android.sshserver.db;

import androidx.room.RoomDatabase;

import app.log.LogDao;

/**
 * The app's Room database; AppDatabase_Impl is its implementation.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Abstract so Room can generate it; each DAO gets an abstract getter.
     */
    public abstract LogDao getLogDao();
}
