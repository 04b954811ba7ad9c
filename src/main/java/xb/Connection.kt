/*
 * Base activity that sends back presses, options menus and menu clicks to the fragment on top of
 * the back stack when it is a BaseFragment, and otherwise falls back to the activity defaults.
 * onCreate must run first, because it fills the lateinit fields (activity manager, view models,
 * application, logger) and the loading dialog that other members read. Permission requests go
 * through a shared view model whose granted signal triggers the caller's callback. The dialog is
 * shown only when the check does not settle the request at once. Helpers cover adaptive banner
 * sizing, toasts, a feedback email and market actions that swallow their failures.
 */
package xb

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.base.BaseFragment
import com.google.android.gms.ads.AdSize
import dialog.LoadingDialog
import logging.LogFactory
import net.garnovan.android.sshserver.tv.R
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupDialog
import org.apache.log4j.Logger
import permissionsetup.PermissionSetupItem
import permissionsetup.PermissionSetupViewModel
import util.AndroidVersion
import util.DeviceUtils

abstract class Connection : AppCompatActivity() {

    lateinit var activityManager: ActivityManager

    private lateinit var permissionSetupViewModel: PermissionSetupViewModel

    protected lateinit var mApplication: BaseApplication
    protected lateinit var activity: Connection
    lateinit var mLogger: Logger

    private var optionsMenu: Menu? = null

    private var loadingDialog: LoadingDialog? = null

    private var toast: Toast? = null

    protected lateinit var preferencesViewModel: PreferencesViewModel

    /**
     * True only when the top fragment is a BaseFragment whose allowsBackNavigation returns true;
     * any other fragment, or none, gives false, and the back callback then finishes the activity.
     */
    protected open val isBackHandledByFragment: Boolean
        get() {
            val fragment = topFragment
            return if (fragment is BaseFragment) fragment.allowsBackNavigation() else false
        }

    /**
     * Uses the newest back stack entry's name as a fragment tag, so a fragment is found only if it
     * was added with a tag equal to that name; an empty stack or any thrown exception gives null.
     */
    private val topFragment: Fragment?
        get() {
            try {
                val stack = supportFragmentManager.backStackEntryCount
                if (stack > 0) {
                    val entry = supportFragmentManager.getBackStackEntryAt(stack - 1)
                    return supportFragmentManager.findFragmentByTag(entry.name)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

    /**
     * Converts the display width from pixels to density-independent units, e.g. 1080 px at density
     * 2.625 gives 411; any exception falls back to the standard banner size.
     */
    protected val bannerAdSize: AdSize
        get() {
            try {
                val display = windowManager.defaultDisplay
                val outMetrics = DisplayMetrics()
                display.getMetrics(outMetrics)

                val widthPixels = outMetrics.widthPixels.toFloat()
                val density = outMetrics.density

                val adWidth = (widthPixels / density).toInt()
                val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
                return adSize
            } catch (e: Exception) { }
            return AdSize.BANNER
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        permissionSetupViewModel = ViewModelProvider(this).get(PermissionSetupViewModel::class.java)

        activity = this
        mApplication = application as BaseApplication
        mLogger = LogFactory.getLogger(javaClass.simpleName)
        preferencesViewModel = ViewModelProvider(this).get(PreferencesViewModel::class.java)

        // Setup loading dialog
        loadingDialog = LoadingDialog(this)
        // Not cancelable, so the back key does not dismiss the dialog.
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.setMessage(getString(R.string.loading_message))
        // Registered with this activity as lifecycle owner and always enabled, so it takes every
        // back press; finishActivity, which subclasses may override, runs only when the top
        // fragment does not claim the press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!isBackHandledByFragment) {
                    finishActivity()
                }
            }
        })
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        mLogger.debug("onCreateOptionsMenu")

        // The top fragment adds its items before the default menu creation runs.
        val fragment = topFragment
        if (fragment is BaseFragment) {
            fragment.inflateOptionsMenu(menu)
        }

        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        mLogger.debug("onOptionsItemSelected")

        val fragment = topFragment
        // The fragment gets the first chance at the item; the activity default runs only if there
        // is no BaseFragment on top or the fragment returns false.
        return if (fragment is BaseFragment && fragment.onOptionsItemSelected(
                item
            )
        ) {
            true
        } else super.onOptionsItemSelected(item)

    }

    protected open fun finishActivity() {
        finish()
    }

    fun performHapticFeedback(view: View?) {
        // Does nothing for a null view or for a view with haptic feedback disabled.
        if (view != null && view.isHapticFeedbackEnabled) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    open val permissions: List<PermissionSetupItem>
        get() = emptyList<PermissionSetupItem>()

    /**
     * Open permission setup dialog asking for all required permissions
     */
    fun requestPermissions(onGranted: () -> Unit, optionalUngranted: (List<PermissionSetupItem>) -> Unit) {
        // Same as the options variant with requireAll set to true.
        requestPermissionsWithOptions(onGranted, optionalUngranted, true)
    }

    /**
     * Open permission setup dialog asking for all required permissions
     *
     * @param requireAll Passed on to the dialog; when set and no permission is missing, [onGranted] is called without showing the dialog
     */
    fun requestPermissionsWithOptions(
        onGranted: () -> Unit,
        optionalUngranted: (List<PermissionSetupItem>) -> Unit,
        requireAll: Boolean
    ) {
        // The default list is empty, which calls onGranted at once and sets up no observer or
        // dialog.
        val permissions = permissions
        if (permissions.isEmpty()) {
            onGranted()
            return
        }

        // The observer of an earlier call is replaced, so onGranted runs once when permission is
        // granted.
        permissionSetupViewModel.permissionsGranted().removeObservers(this)
        // Only a true value calls onGranted; a false value is ignored.
        permissionSetupViewModel.permissionsGranted().observe(this, Observer { granted ->
            if (granted) {
                onGranted()
            }
        })

        val permissionSetupDialog = PermissionSetupDialog()
        permissionSetupDialog.setCancelable(false)
        permissionSetupDialog.setItems(permissions, requireAll)
        // The check reports the items still missing; with none missing and requireAll set,
        // onGranted runs directly, otherwise the dialog is shown, even when nothing is missing but
        // requireAll is false.
        permissionSetupDialog.checkPermissions(this, { permissionSetupItems ->
            if (permissionSetupItems.isEmpty() && requireAll) {
                onGranted()
            } else {
                permissionSetupDialog.show(supportFragmentManager, PermissionSetupDialog::class.java.name)
            }
        }, { perms -> optionalUngranted(perms) })
    }

    /* Check if the activity has been destroyed or is in the process of finishing */
    fun isDestroyedOrFinishing(): Boolean {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions check
        // isFinishing alone.
        return if (AndroidVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            isDestroyed || isFinishing
        } else {
            isFinishing
        }
    }

    val isOnline: Boolean
        get() = DeviceUtils.isOnline(applicationContext)

    fun isTvMode(): Boolean = DeviceUtils.isTelevision(this)

    fun sendFeedbackEmail(subject: String?) {
        // Views a mailto URI with the recipient in EXTRA_EMAIL, the given subject and an empty
        // body, and lets the user pick the app through a chooser.
        val email = Intent(Intent.ACTION_VIEW)
        val to = arrayOf(getString(R.string.feedback_email))
        val data = Uri.parse("mailto:")
        email.data = data
        email.putExtra(Intent.EXTRA_EMAIL, to)
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(Intent.createChooser(email, getString(R.string.send_feedback)))
    }

    fun checkForUpdates() {
        try {
            // Any exception from the market call, including one from an unset market, is
            // swallowed.
            mApplication.market.checkForUpdates(this)
        } catch (e: Exception) {
        }

    }

    fun openAppPage(appId: String?) {
        try {
            // A null appId makes the non-null assertion throw, and the catch swallows it, so no
            // page opens.
            mApplication.market.openAppPage(this, appId!!)
        } catch (e: Exception) {
        }
    }

    /* Cancels the toast still on screen before showing the new one */
    protected fun showToast(activity: Activity?, message: String?, duration: Int) {
        if (toast != null) {
            toast!!.cancel()
        }
        toast = Toast.makeText(activity, message, duration)
        toast!!.show()
    }

    companion object {
    }
}
