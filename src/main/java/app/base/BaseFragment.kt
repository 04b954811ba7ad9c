/*
 * A base fragment that, on creation, caches its host activity (cast to Connection), that
 * activity's application and fragment manager, and a logger, then asks the host to rebuild its
 * options menu. Subclasses override getMenuResource and allowsBackNavigation to change the
 * defaults. The class also offers helpers for AlertDialogs, an in-layout message view and a single
 * reused toast. Every helper reads lateinit fields, so it must not be called before onCreate has
 * run. The message view must be bound before showMessageView does anything.
 */
package app.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import logging.LogFactory
import org.apache.log4j.Logger
import xb.Connection
import xb.BaseApplication
import xb.ViewIds

/**
 * Base class for the fragments of the app.
 */
open class BaseFragment : Fragment() {

    lateinit var mApplication: BaseApplication
    lateinit var mActivity: Connection
    lateinit var self: BaseFragment
    lateinit var mFragmentManager: FragmentManager
    lateinit var mLogger: Logger
    private var toast: Toast? = null
    private var messageView: View? = null
    private val instanceId: String = "f_" + System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        self = this
        // This cast throws ClassCastException if the host activity is not a Connection, and the
        // lines below all depend on it.
        mActivity = activity as Connection
        mApplication = mActivity.application as BaseApplication
        mFragmentManager = mActivity.supportFragmentManager
        mLogger = LogFactory.getLogger(this::class.simpleName)
        // The options menu is rebuilt now that this fragment's fields are ready.
        mActivity.invalidateOptionsMenu()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mLogger.debug("onDestroyView")
    }

    open fun allowsBackNavigation():  Boolean
    {
        // The default is false, and subclasses override it to return true.
        return false
    }

    protected open fun getMenuResource():  Int
    {
        // -1 means the fragment has no menu, and inflateOptionsMenu then inflates nothing.
        return -1
    }

    fun inflateOptionsMenu(menu: Menu)
    {
        mLogger.debug("onCreateOptionsMenu")
        val res = getMenuResource()
        if (res != -1) {
            mActivity.menuInflater.inflate(res, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem):  Boolean {
        // Returning false leaves the item unconsumed, so the selection is not handled here.
        return false
    }

    /**
     * Only the message resource is resolved to text here, while the title and button labels stay
     * resource ids for the builder.
     */
    fun showTwoButtonDialogRes(title: Int, message: Int, ok: Int,
                               positiveClickListener: DialogInterface.OnClickListener?,
                               cancel: Int,
                               negativeClickListener: DialogInterface.OnClickListener?):  AlertDialog =
        showTwoButtonDialog(title, getString(message), ok, positiveClickListener, cancel, negativeClickListener)

    fun showOkDialogRes(title: Int, message: Int,
                        positiveClickListener: DialogInterface.OnClickListener?):  AlertDialog =
        showOkDialog(title, getString(message), positiveClickListener)

    fun showTwoButtonDialog(title: Int, message: String, positiveMessage: Int,
                         positiveClickListener: DialogInterface.OnClickListener?,
                         negativeMessage: Int,
                         negativeClickListener: DialogInterface.OnClickListener?): AlertDialog {
        // The dialog is built and shown at once, and returned so the caller can dismiss it. A null
        // listener still lets the button close the dialog.
        return AlertDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveMessage, positiveClickListener)
            .setNegativeButton(negativeMessage, negativeClickListener)
            .show()
    }

    fun showOkDialog(title: Int, message: String,
                  positiveClickListener: DialogInterface.OnClickListener?):  AlertDialog
    {
        return AlertDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .show()
    }

    /**
     * Message view methods
     */

    protected fun bindMessageView(rootView: View?) {
        if (rootView != null) {
            // If the root has no view with this id, the lookup yields null and setMessageView
            // keeps whatever was bound before.
            setMessageView(rootView.findViewById(ViewIds.messageView))
        }
    }

    protected fun setMessageView(messageView: View?) {
        if (messageView != null) {
            this.messageView = messageView
            // A newly bound view starts hidden with no click listener until showMessageView is
            // called.
            this.messageView!!.visibility = View.GONE
            this.messageView!!.setOnClickListener(null)
        }
    }

    /**
     * Shows the message view, if one was set.
     *
     * @param messageId string resource id of the message
     * @param positiveLabelId string resource id of the positive button label, or -1 to hide the button
     * @param positiveClick listener of the positive button
     * @param negativeLabelId string resource id of the negative button label, or -1 to hide the button
     * @param negativeClick listener of the negative button
     */
    protected fun showMessageView(messageId: Int , positiveLabelId: Int, positiveClick: View.OnClickListener?,
                           negativeLabelId: Int, negativeClick: View.OnClickListener?) {
        // Nothing happens if no message view has been bound.
        messageView?.let {
            // The id of the message shown is kept on the view's tag.
            it.tag = messageId
            // message text come from resources
            val messageTV = it.findViewById<TextView>(ViewIds.messageText)
            messageTV.setText(messageId)

            val btnPositive = it.findViewById<Button>(ViewIds.positiveButton)
            // A label id of -1 hides the button, but its earlier text and listener stay on it. For
            // example, (msg, -1, l1, R.string.no, l2) shows only the negative button.
            val positiveVisible = positiveLabelId != -1
            if (positiveVisible) {
                btnPositive.setText(positiveLabelId)
                btnPositive.setOnClickListener(positiveClick)
            }
            btnPositive.setVisibility(if (positiveVisible) View.VISIBLE else View.GONE)

            val btnNegative = it.findViewById<Button>(ViewIds.negativeButton)
            val negativeVisible = negativeLabelId != -1
            if (negativeVisible) {
                btnNegative.setText(negativeLabelId)
                btnNegative.setOnClickListener(negativeClick)
            }
            btnNegative.setVisibility(if (negativeVisible) View.VISIBLE else View.GONE)

            it.setVisibility(View.VISIBLE)
        }
    }

    protected fun showShortToast(message: String) {
        showToast(message)
    }

    protected fun showToast(message: String,  length: Int = Toast.LENGTH_SHORT) {
        // Cancelling the previous toast makes rapid calls replace it rather than queue one after
        // another.
        if (toast != null) {
            toast!!.cancel()
        }
        toast = Toast.makeText(mActivity, message, length)
        toast!!.show()
    }

}
