/*
 * Shows a dialog that asks for folder access on one storage volume and saves the grant the user
 * picks. The dialog has to be built through create, which sets rootObject and callback before the
 * lifecycle runs. onCreate registers a result launcher for the volume's intent, and the grant
 * button launches it. The result goes to onFolderSelected. It accepts the folder only if it
 * resolves to the volume's own path. It then persists the permission, stores the uri on
 * rootObject, rebuilds and saves the view model's selectedUris, dismisses the dialog and invokes
 * callback.
 */
package app.dialog

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.registerForActivityResult
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import app.binding.VolumePermissionDialogBinding
import app.filepicker.BaseDialogFragment
import net.garnovan.android.sshserver.tv.R
import storage.RootObject
import util.IoUtils
import viewmodels.BrowserViewModel
import java.io.File

// Asks the user to grant access to the root folder of a storage volume.
class ActionDialog : BaseDialogFragment() {
    /**
     * Set in onCreateView; getBinding throws if it is called before that.
     */
    private var binding: VolumePermissionDialogBinding? = null
    private lateinit var contentResolver: ContentResolver
    private lateinit var rootObject: RootObject
    /**
     * Typed Unit because the intent is bound at registration, so launch(Unit) starts that intent.
     */
    private lateinit var requestGrantStorageResultLauncher: ActivityResultLauncher<Unit>
    private lateinit var callback: (() -> Unit)
    private val viewModel by activityViewModels<BrowserViewModel>()

    private fun getBinding() = binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no rootObject or no intent, no launcher is registered, and onGrantClicked then
        // shows the invalid-volume toast.
        val intent = if (this::rootObject.isInitialized) rootObject.getIntent() else null
        if (null != intent) {
            requestGrantStorageResultLauncher =
                registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                    intent,
                ) { activityResult ->
                    onFolderSelected(activityResult, rootObject)
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = VolumePermissionDialogBinding.inflate(inflater, container, false)
        contentResolver = requireContext().contentResolver
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootObject is set only through create, so a fragment built any other way closes at once.
        if (!this::rootObject.isInitialized) {
            dismiss()
        } else {
            setupViews()
        }
    }

    private fun onFolderSelected(activityResult: ActivityResult, rootObject: RootObject) {
        val uri = activityResult.data?.data
        if (activityResult.resultCode == Activity.RESULT_OK && uri != null) {
            // The picked uri is turned into a filesystem path. A null result fails the check
            // below. For example, a subfolder of the volume gives a longer path than rootObject's
            // file, so the error alert is shown.
            val path = IoUtils.getPath(requireContext(), uri)?.let {
                File(it).absolutePath
            }
            if (path != null && path == rootObject.getFile()?.absolutePath) {
                // Taking a persistable grant keeps access to the tree after the app restarts, not
                // just for this result.
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                rootObject.uri = uri
                rootObject.treeDocumentId = DocumentsContract.getTreeDocumentId(uri)

                // The set is rebuilt from every root object that has a uri, including the one just
                // set, rather than only adding this volume.
                this.viewModel.selectedUris.clear()
                this.viewModel.rootObjects.forEach {
                    if (it.uri != null) {
                        this.viewModel.selectedUris.add(it.getUriString())
                    }
                }
                // Saved under "Pref.Uris" so the granted trees can be read back from preferences.
                this.viewModel.preferences.edit {
                    putStringSet("Pref.Uris", this@ActionDialog.viewModel.selectedUris)
                }
                // The dialog is dismissed before the caller's callback runs.
                dismiss()
                callback.invoke()
            } else {
                createAlertDialog(
                    R.string.error,
                    R.string.msg_error_invalid_root_path,
                    null
                )
            }
        } else {
            // Reached when the picker is cancelled or returns no uri.
            showToast(R.string.msg_please_select_root_path)
        }
    }

    private fun onBackClicked(view: View) {
        dismiss()
    }

    private fun onGrantClicked(view: View) {
        // The launcher must exist too, because it is registered only when onCreate found an
        // intent.
        if (null != rootObject.getIntent() && this::requestGrantStorageResultLauncher.isInitialized) {
            rootObject.getIntent()!!.apply {
                addFlags(
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            requestGrantStorageResultLauncher.launch(Unit)
        } else {
            showToast(R.string.msg_error_invalid_volume)
        }
    }

    private fun setupViews() {
        getBinding().apply {
            toolbar.setNavigationOnClickListener {
                onBackClicked(it)
            }
            val volume = rootObject
            // Only internal storage changes the guide image; other volumes keep the layout's
            // image.
            if (volume.isInternalStorage()) {
                guideImageView.setImageResource(R.drawable.internal_operate_step)
            }
            volumeDescView.text = getString(
                R.string.msg_need_permission_volume,
                volume.getVolumeName()
            )
            requestPermissionButton.setOnClickListener {
                onGrantClicked(it)
            }
        }
    }

    companion object {
        /**
         * The only place rootObject and callback are set; a dialog built without it closes itself
         * in onViewCreated.
         */
        fun create(
            rootObject: RootObject,
            callback: () -> Unit
        ): ActionDialog {
            return ActionDialog().apply {
                this.rootObject = rootObject
                this.callback = callback
            }
        }
    }
}
