/*
 * Shows a dialog that asks for an SSID and two checkbox choices, then passes them to a callback.
 * Callers build it with create, which stores the callback in onAdded, and onCreateView inflates
 * the layout and wires OK and Cancel to onOkClicked and onCancelClicked. OK with an empty name
 * shows a toast and keeps the dialog open; otherwise it dismisses and calls onAdded with the name
 * and both checked states.
 */
package torrilix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import app.filepicker.BaseDialogFragment
import com.google.android.material.textfield.TextInputEditText
import net.garnovan.android.sshserver.tv.R

class AddSsidDialogFragment : BaseDialogFragment() {

    /**
     * Starts as a no-op, so an instance not built through create discards the result; the callback
     * is held only in this field.
     */
    var onAdded : (String, Boolean, Boolean) -> Unit = DefaultAddedCallback::onAdded

    private object DefaultAddedCallback {
        @Suppress("UNUSED_PARAMETER")
        fun onAdded(ssid: String, onConnected: Boolean, onDisconnected: Boolean) {
            // no-op
        }
    }

    companion object {
        fun create(onAdded: (String, Boolean, Boolean) -> Unit): AddSsidDialogFragment {
            val fragment = AddSsidDialogFragment()
            fragment.onAdded = onAdded
            return fragment
        }
    }

    private fun onOkClicked(editText: TextInputEditText, dialog: AddSsidDialogFragment,
                            onConnectedCheckbox: CheckBox, onDisconnectedCheckbox: CheckBox, v: View) {
        // A null or empty text takes the toast branch and returns before dismissing.
        val ssid: String = editText.text?.toString()?.takeIf { it.isNotEmpty() } ?: run {
            showToast(R.string.msg_error_ssid_empty)
            return
        }
        dialog.dismiss()
        // The first flag is the on-connected checkbox and the second is the on-disconnected one.
        dialog.onAdded.invoke(ssid, onConnectedCheckbox.isChecked, onDisconnectedCheckbox.isChecked)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClicked(dialog: AddSsidDialogFragment, v: View) {
        dialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        logger.debug("onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")
        val view = inflater.inflate(
            R.layout.fragment_dialog_wifi_detection_add_ssid,
            container, false)
        val editText: TextInputEditText = view.findViewById(R.id.edit_text_add_ssid)
        val onConnectedCheck: CheckBox = view.findViewById(R.id.checkbox_on_connected)
        val onDisconnectedCheck: CheckBox = view.findViewById(R.id.checkbox_on_disconnected)
        val thisDialog = this
        view.findViewById<View>(R.id.button_cancel).setOnClickListener { v -> onCancelClicked(thisDialog, v) }
        view.findViewById<View>(R.id.button_ok).setOnClickListener { v -> onOkClicked(editText, thisDialog, onConnectedCheck, onDisconnectedCheck, v) }
        return view
    }
}
