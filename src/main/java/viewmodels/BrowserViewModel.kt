package viewmodels

import android.app.Application
import android.app.usage.StorageStatsManager
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import net.garnovan.android.sshserver.tv.R
import storage.RootObject
import util.AndroidVersion
import util.IoUtils
import java.io.File

/**
 * The storage volumes of the browser, shared by the activity's screens, and the tree uris granted
 * for their roots (saved under "Pref.Uris").
 */
class BrowserViewModel(application: Application) : AndroidViewModel(application) {

    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * A copy, since the set from getStringSet must not be modified. The !! relies on the non-null
     * default.
     */
    val selectedUris: MutableSet<String> = HashSet(preferences.getStringSet(PREF_URIS, emptySet())!!)

    /**
     * Reloaded in place, so the adapters holding it see the new volumes.
     */
    val rootObjects = ArrayList<RootObject>()

    init {
        // Runs in the constructor, so the roots are listed before any screen reads them.
        loadRoots(
            ContextCompat.getSystemService(application, StorageManager::class.java),
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O))
                ContextCompat.getSystemService(application, StorageStatsManager::class.java) else null
        )
    }

    fun getRoots(): List<RootObject> = rootObjects

    /**
     * Lists the volumes; with none listed (or below API 24) the external storage directory is the
     * only one. storageStatsManager is a StorageStatsManager or null.
     */
    fun loadRoots(storageManager: StorageManager?, storageStatsManager: Any?) {
        rootObjects.clear()
        // storageVolumes needs API 24.
        if (storageManager != null && AndroidVersion.isAtLeast(Build.VERSION_CODES.N)) {
            storageManager.storageVolumes.forEach { rootObjects.add(createRoot(it)) }
        }
        // The fallback keeps the list from ever being empty.
        if (rootObjects.isEmpty()) {
            rootObjects.add(RootObject(getApplication<Application>().getString(R.string.browser_internal_storage),
                Environment.getExternalStorageDirectory(), true, null, null))
        }
        rootObjects.forEach { root ->
            readSpace(root, storageManager, storageStatsManager)
            // A saved grant whose tree resolves to this root's folder is taken up again.
            if (root.persistedUri != null) {
                // The first saved uri that resolves to this root's folder wins. The other saved
                // uris stay in selectedUris.
                selectedUris.map { Uri.parse(it) }.firstOrNull { uri ->
                    IoUtils.getPath(getApplication(), uri)?.let { File(it).absolutePath } == root.file?.absolutePath
                }?.let { uri ->
                    root.uri = uri
                    // Set together with uri, so isTree becomes true for this root.
                    root.treeDocumentId = DocumentsContract.getTreeDocumentId(uri)
                }
            }
        }
    }

    /**
     * Like the SFTP file system, which reaches everything outside primary storage through granted
     * trees, only the other volumes need a grant for their root.
     */
    private fun createRoot(volume: StorageVolume): RootObject {
        // getDirectory exists from API 30. Below that, getPathFile is reached by reflection, and
        // any failure leaves file null.
        val file = if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) volume.directory else try {
            StorageVolume::class.java.getMethod("getPathFile").invoke(volume) as File?
        } catch (e: Exception) {
            null
        }
        // Primary storage is browsed as plain files, so it gets no uri and no intent.
        if (volume.isPrimary) {
            return RootObject(volume.getDescription(getApplication()), file, true, null, null)
        }
        // For example, uuid "1234-ABCD" gives the tree document id "1234-ABCD:", which is the
        // volume's root.
        val persistedUri = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "${volume.uuid}:")
        // createOpenDocumentTreeIntent needs API 29. Older releases use createAccessIntent, where
        // a null directory asks for the whole volume.
        val intent = if (AndroidVersion.isAtLeast(Build.VERSION_CODES.Q)) volume.createOpenDocumentTreeIntent()
            else @Suppress("DEPRECATION") volume.createAccessIntent(null)
        return RootObject(volume.getDescription(getApplication()), file, false, persistedUri, intent)
    }

    private fun readSpace(root: RootObject, storageManager: StorageManager?, storageStatsManager: Any?) {
        // A root without a folder keeps zero for both sizes.
        val file = root.file ?: return
        try {
            // The stats service measures the whole volume. The sizes of the File are the fallback.
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O) && storageManager != null && storageStatsManager is StorageStatsManager) {
                val uuid = storageManager.getUuidForPath(file)
                root.setSpace(storageStatsManager.getTotalBytes(uuid), storageStatsManager.getFreeBytes(uuid))
                return
            }
        } catch (e: Exception) {
            // Volumes that the stats service does not know are measured through their folder.
        }
        // usableSpace counts only the space this app may use, so it can be less than the free
        // space.
        root.setSpace(file.totalSpace, file.usableSpace)
    }

    companion object {
        const val PREF_URIS = "Pref.Uris"
        /**
         * Authority of the system external storage documents provider, on which the tree uris of
         * non-primary volumes are built.
         */
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    }
}
