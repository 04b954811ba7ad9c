package permissionsetup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the permission dialog's result to its activity.
 */
class PermissionSetupViewModel : ViewModel() {
    /**
     * Set to true when the dialog closes with every required permission granted.
     */
    val dismissResult = MutableLiveData<Boolean>()

    /**
     * Exposes dismissResult as read-only LiveData; observers get the last value set.
     */
    fun permissionsGranted(): LiveData<Boolean> = dismissResult
}
