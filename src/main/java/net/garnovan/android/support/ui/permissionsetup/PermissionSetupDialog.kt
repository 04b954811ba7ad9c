/*
 * Shows a dialog that lists permission items, lets the user grant them, and closes once every
 * required item is granted. The caller must pass the items through setItems before the view is
 * created, or the dialog dismisses itself at once. onCreateView builds the list, registers three
 * result launchers and runs a first check. Each request records what it asked for in a pending
 * field, so the matching callback can re-read that item's state and redraw its row. When no
 * required item is left ungranted and the dialog is cancelable, it dismisses and posts true to an
 * activity-scoped view model.
 */
package net.garnovan.android.support.ui.permissionsetup

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filepicker.BaseDialogFragment
import app.ui.binding.ToolbarListBinding
import permissionsetup.PermissionSetupAdapter
import permissionsetup.PermissionSetupItem
import permissionsetup.PermissionSetupViewModel
import net.garnovan.android.sshserver.tv.R
import util.AndroidVersion

class PermissionSetupDialog : BaseDialogFragment() {

    companion object {

    }

    /**
     * Set only through setItems; rows, checks and result lookups all read this list.
     */
    private lateinit var items: List<PermissionSetupItem>
    private var _binding: ToolbarListBinding? = null
    private lateinit var requestMultiplePermsLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var requestSinglePermLauncher: ActivityResultLauncher<String>
    /**
     * Permission of the single request in flight, so onSinglePermissionResult knows which row to
     * update; null when none is pending.
     */
    private var pendingSinglePerm: String? = null
    private lateinit var requestIntentActionLauncher: ActivityResultLauncher<Intent>
    /**
     * Action of the settings intent in flight; onIntentActionResult matches it against each item's
     * intentAction.
     */
    private var pendingIntentAction: String? = null
    /**
     * When false, finishWithResult neither dismisses nor posts a result, and the button row
     * changes in registerLaunchers.
     */
    private var cancelable: Boolean = true
    /**
     * Scoped to the host activity, so the activity sees the same dismissResult this dialog posts
     * to.
     */
    private val viewModel: PermissionSetupViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )
    /**
     * Required permissions still ungranted at the last refresh; the grant-all button requests
     * exactly these.
     */
    private val requestedPermissions = ArrayList<String>()

    /**
     * Rebuilds requestedPermissions from fresh checks and finishes when none remain. Ungranted
     * optional items are ignored here, so they never hold the dialog open.
     */
    private fun refreshPermissions() {
        requestedPermissions.clear()
        requireContext().also { context: Context ->
            checkPermissions(context, { perms ->
                perms.forEach {
                    requestedPermissions.add(it.permission)
                }
                if (requestedPermissions.isEmpty()) {
                    finishWithResult()
                }
            }, { })
        }
    }

    /**
     * Special-access permissions are not reported by checkSelfPermission, so their own checks are
     * used. Below R or S they fall through to the runtime check in the else branch.
     */
    private fun updateGrantedState(context: Context, item: PermissionSetupItem) {
        when {
            AndroidVersion.isAtLeast(Build.VERSION_CODES.R)
                    && item.permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                item.granted = Environment.isExternalStorageManager()
            }
            AndroidVersion.isAtLeast(Build.VERSION_CODES.S)
                    && item.permission == Manifest.permission.MANAGE_MEDIA -> {
                item.granted = MediaStore.canManageMedia(context)
            }
            else -> {
                item.granted = ContextCompat.checkSelfPermission(
                    context,
                    item.permission
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!

    // Setup recycler view
    private fun initUI() {
        val context = requireContext()
        // Rows fill the width and wrap their height, as the default params below say.
        binding.recyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
        }
        // Tapping a row passes force = false, so tapping an optional row starts no request.
        binding.recyclerView.adapter = PermissionSetupAdapter(
            requireContext(), items
        ) { _, item ->
            launchPermissionRequest(item, force = false)
        }

        registerLaunchers()
    }

    /**
     * Does nothing when the dialog is not cancelable, so a non-cancelable dialog stays open even
     * with all required items granted.
     */
    private fun finishWithResult() {
        if (cancelable) {
            dismiss()
            viewModel.dismissResult.value = true
        }
    }

    private fun launchPermissionRequest(item: PermissionSetupItem, force: Boolean) {
        // Granted items are never requested again; optional ones only when force is true (from
        // grant-all).
        if (item.granted) return

        if (item.optional && !force) return

        // Items with an intentAction open a settings screen instead of the runtime permission
        // prompt.
        if (item.intentAction != null) {
            try {
                pendingIntentAction = item.intentAction
                requestIntentActionLauncher.launch(
                    Intent(item.intentAction).apply {
                        if (item.packageName != null) {
                            // A package URI lets the settings screen open on that app's own page.
                            data = Uri.parse("package:${item.packageName}")
                        }
                    })
            } catch (e1: ActivityNotFoundException) {
                // If no activity handles the main action, the fallback action is tried; if that
                // fails too, nothing is launched.
                try {
                    pendingIntentAction = item.fallbackIntentAction
                    requestIntentActionLauncher.launch(
                        Intent(item.fallbackIntentAction).apply {
                            if (item.packageName != null) {
                                data = Uri.parse("package:${item.packageName}")
                            }
                        })
                } catch (ignored: Exception) {
                }
            }
        } else {
            pendingSinglePerm = item.permission
            // Stores the permission before launching so the callback can find its item.
            requestSinglePermLauncher.launch(item.permission)
        }
    }

    private fun registerLaunchers() {
        // Register activity result launchers
        requestMultiplePermsLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map: Map<String, Boolean> ->
                onMultiplePermissionsResult(map)
            }
        requestSinglePermLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
                onSinglePermissionResult(granted)
            }
        requestIntentActionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                onIntentActionResult(result)
            }

        // buttonSecond requests every required permission; buttonFirst only dismisses.
        binding.buttonSecond.setOnClickListener { onGrantAllClicked(it) }
        // A non-cancelable dialog shows buttonFirst and hides the grant-all button.
        if (!cancelable) {
            binding.buttonFirst.visibility = View.VISIBLE
            binding.buttonSecond.visibility = View.GONE
        }
        binding.buttonFirst.setOnClickListener { onCancelClicked(it) }

        // Runs after the launchers exist. If nothing required is missing, the dialog can finish
        // right here.
        refreshPermissions()
        refreshAdapter()
    }

    /**
     * Each entry updates its item. denied keeps the last denied key, so with two denials only the
     * second drives the dialog below.
     */
    private fun onMultiplePermissionsResult(map: Map<String, Boolean>) {
        var denied: String? = null
        map.forEach {
            val granted = it.value
            items.firstOrNull { i -> i.permission == it.key }?.granted = granted
            if (!granted) {
                denied = it.key
            }
        }
        refreshAdapter()
        // Every requested permission granted: finish at once.
        if (denied == null) {
            finishWithResult()
        } else {
            val shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), denied!!)
            // When the system will not explain the permission again, the user is sent toward
            // settings instead.
            if (!shouldShowRequestPermissionRationale) {
                val item = items.first { it.permission == denied }
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(item.rationale)
                    .setPositiveButton(android.R.string.ok) { di: DialogInterface, i: Int ->
                        val intentData = mutableListOf<Intent>()
                        // Candidate screens in order: the item's action, its fallback, this app's
                        // details page, then general settings; the first one that resolves is
                        // started.
                        listOf(
                            item.intentAction, item.fallbackIntentAction
                        ).forEach { action ->
                            intentData.add(Intent(action).apply {
                                if (item.packageName != null) {
                                    data = Uri.fromParts("package", item.packageName, null)
                                }
                            })
                        }
                        intentData.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", requireContext().packageName, null)
                        })
                        intentData.add(Intent(Settings.ACTION_SETTINGS))
                        for (intent in intentData) {
                            if (intent.resolveActivity(requireContext().packageManager) != null) {
                                startActivity(intent)
                                break
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * The granted flag from the launcher is not used; updateGrantedState re-reads the real state.
     */
    private fun onSinglePermissionResult(granted: Boolean) {
        pendingSinglePerm?.let {
            val currentRequestingPermission = pendingSinglePerm
            // Cleared before the lookup so a repeated callback does nothing.
            pendingSinglePerm = null
            items.firstOrNull { it.permission == currentRequestingPermission }?.also { item ->
                // Post the ready state to the item
                requireContext().also { context: Context ->
                    updateGrantedState(context, item)

                    Log.d(
                        "PermissionSetup",
                        "+++ onResult, item=${item.permission}, granted=${item.granted}"
                    )
                    binding.recyclerView.adapter?.also {
                        // Only the changed row is redrawn, at the item's position in items.
                        it.notifyItemChanged(items.indexOf(item))
                    }
                }
            }
        }
    }

    /**
     * Settings screens return no grant result, so result is ignored and the state is checked
     * again.
     */
    private fun onIntentActionResult(result: ActivityResult) {
        Log.d(
            "PermissionSetup",
            "+++ onResult, currentRequestingIntentAction=${pendingIntentAction}"
        )

        pendingIntentAction?.let { it ->
            val currentRequestingIntentAction = pendingIntentAction
            // Cleared before the lookup. Items are matched by intentAction, so a pending fallback
            // action finds a row only if some item has that same intentAction.
            pendingIntentAction = null
            items.firstOrNull { it.intentAction == currentRequestingIntentAction }?.also { item ->
                // Post the ready state to the item
                requireContext().also { context: Context ->
                    updateGrantedState(context, item)

                    Log.d(
                        "PermissionSetup",
                        "+++ onResult, item=${item.permission}, granted=${item.granted}"
                    )

                    binding.recyclerView.adapter?.also {
                        it.notifyItemChanged(items.indexOf(item))
                    }
                }
            }
        }
    }

    /**
     * All-files access cannot be asked for in the runtime prompt. If such an item is missing on
     * R+, its settings screen opens and the batch request is skipped. For example, a list with
     * that item and a camera permission opens only the storage screen; camera is asked for on a
     * later press.
     */
    private fun onGrantAllClicked(v: View) {
        var shouldRequest = true
        items.forEach {
            when {
                it.permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE
                        && AndroidVersion.isAtLeast(Build.VERSION_CODES.R)
                        && !Environment.isExternalStorageManager() -> {
                    shouldRequest = false
                    // force = true, so this goes ahead even for an optional item.
                    launchPermissionRequest(it, true)
                }
            }
        }
        if (shouldRequest) {
            // Uses the list from the last refresh; onResume updates it after returning from
            // settings.
            requestMultiplePermsLauncher.launch(requestedPermissions.toTypedArray())
        }
    }

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun refreshAdapter() {
        binding.recyclerView.adapter?.also {
            // Redraws every row, since a batch result can change several items.
            it.notifyItemRangeChanged(0, items.size)
        }
    }

    /**
     * Updates every item's granted flag, then splits the ungranted ones by optional. Each callback
     * runs once, in order, even when its list is empty.
     */
    fun checkPermissions(
        context: Context,
        callback: (ungrantedRequired: List<PermissionSetupItem>) -> Unit,
        optionalCallback: (ungrantedOptional: List<PermissionSetupItem>) -> Unit
    ) {
        val ungrantedRequired = ArrayList<PermissionSetupItem>()
        val ungrantedOptional = ArrayList<PermissionSetupItem>()
        items.forEach {
            // Update the latest granted state
            updateGrantedState(context, it)

            // Add to list
            if (!it.granted) {
                if (it.optional) {
                    ungrantedOptional.add(it)
                } else {
                    ungrantedRequired.add(it)
                }
            }
        }
        callback(ungrantedRequired)
        optionalCallback(ungrantedOptional)
    }

    /**
     * Must be called before the view is created; onCreateView checks for it.
     */
    fun setItems(items: List<PermissionSetupItem>, cancelable: Boolean) {
        this.items = items
        this.cancelable = cancelable
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ToolbarListBinding.inflate(inflater, container, false)

        // Without items there is nothing to show. State loss is allowed because this can run
        // during view creation.
        if (!this::items.isInitialized) {
            dismissAllowingStateLoss()
        } else {
            initUI()
        }

        // Returns the view even when dismissing, since this method must not return null.
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        if (this::items.isInitialized) {
            // Re-checks on return from settings screens or permission prompts, so granting there
            // finishes the dialog without another tap.
            refreshPermissions()
        }
    }

}
