package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import net.garnovan.android.sshserver.MainApplication
import storage.LogEvent
import java.util.concurrent.Executors

/**
 * The SFTP log as stored by the running service; clearing runs off the main thread.
 */
class SftpLogViewModel(application: Application) : AndroidViewModel(application) {
    private val eventStore = (application as MainApplication).eventStore
    /**
     * One thread, so deletions run in order and never on the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The store's own LiveData, which observers watch directly.
     */
    val logs: LiveData<List<LogEvent>> = eventStore.allLogs

    fun deleteAll() {
        executor.execute { eventStore.deleteAll() }
    }
}
