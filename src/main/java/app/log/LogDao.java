package app.log;

import androidx.lifecycle.LiveData;

import java.util.List;

import storage.LogEvent;

/**
 * Access to the SFTP log table.
 */
public interface LogDao {
    void deleteAll();

    void insert(LogEvent event);

    LiveData<List<LogEvent>> getAllLogs();
}
