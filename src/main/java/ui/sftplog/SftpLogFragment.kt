package ui.sftplog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import net.garnovan.android.sshserver.MainApplication
import net.garnovan.android.sshserver.tv.R
import util.PreferenceHelper
import viewmodel.SftpLogViewModel

/**
 * SFTP log list.
 */
class SftpLogFragment : BaseFragment() {

    /**
     * The view model holding the SFTP logs.
     */
    private lateinit var viewModel: SftpLogViewModel

    /**
     * The [View] creation callback.
     *
     * @param inflater the [LayoutInflater]
     * @param container the parent view.
     * @param savedInstanceState the saved bundle.
     *
     * @return the view of this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mLogger.debug("onCreateView")

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_log, container, false)

        // Get the view model.
        viewModel = ViewModelProvider(this.requireActivity()).get(SftpLogViewModel::class.java)

        // Set listener and adapter and other related values for recycler view.
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view_log)
        val layoutManager = LinearLayoutManager(this.mActivity)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                (recyclerView.layoutManager as LinearLayoutManager).orientation
            ))
        // Both row callbacks do nothing, so tapping a row or its delete button has no effect here.
        val adapter = SftpLogAdapter(this.requireContext(), { _, _ -> }, { _, _ -> })
        recyclerView.adapter = adapter
        val autoScrollCheckBox: MaterialCheckBox = view.findViewById(R.id.checkbox_auto_scroll)
        autoScrollCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Posting defers the scroll until the current layout pass has run.
                recyclerView.post {
                    scrollToEnd(adapter, recyclerView)
                }
            }
        }

        // Set listeners.
        view.findViewById<View>(R.id.button_clear_all).setOnClickListener(this::onClearClicked)
        view.findViewById<TextView>(R.id.text_view_auto_delete_msg)
            .text = getString(R.string.msg_log_auto_delete_when_reach, 8000)
        val blankView: View = view.findViewById(R.id.text_view_blank)

        viewModel.logs.observe(this.viewLifecycleOwner) { list ->
            val wasAtEnd = layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
            adapter.submitLogs(list, AutoScrollCallback(
                wasAtEnd, autoScrollCheckBox, recyclerView, adapter)
            )
            // The blank message shows only while the list is empty.
            blankView.visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
        }

        val onSwitch: SwitchMaterial = view.findViewById(R.id.switch_sftp_log)
        // The stored value is applied before the listener is attached, so restoring it neither
        // writes the preference again nor calls the service.
        onSwitch.setChecked(PreferenceHelper.getBoolean(mApplication.applicationContext,
            "garnovan.sshserver.SftpLogEnable", false))
        onSwitch.setOnCheckedChangeListener(this::onSftpLogToggled)

        // Return the view for this fragment.
        return view
    }

    /**
     * The on clear button clicked.
     *
     * @param view the view.
     */
    private fun onClearClicked(view: View) =
        showTwoButtonDialogRes(R.string.app_name,
            R.string.msg_log_clear_confirmation,
            android.R.string.ok,
            { d, i -> clearLogs(d, i) },
            android.R.string.cancel,
            null)

    /**
     * Clear logs using [viewModel]
     *
     * @param d the [DialogInterface]
     * @param index which button is acted.
     */
    private fun clearLogs(d: DialogInterface, @Suppress("UNUSED_PARAMETER") index: Int) =
        viewModel.deleteAll()


    /**
     * Stores the SFTP log setting and applies it to the running SSH service.
     */
    private fun onSftpLogToggled(@Suppress("UNUSED_PARAMETER") button: CompoundButton, isChecked: Boolean) {
        // The preference is written even when no SSH service is running, in which case the service
        // call below is skipped.
        PreferenceHelper.putBoolean(mApplication.applicationContext,
            "garnovan.sshserver.SftpLogEnable", isChecked)
        // Apply to the SSH service, if any
        (mApplication as MainApplication).sshService?.setSftpLogEnabled(isChecked)
    }

    /**
     * On an empty list the position is -1.
     */
    private fun scrollToEnd(adapter: SftpLogAdapter, recyclerView: RecyclerView) {
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Decides after the new list is committed whether to follow it. It uses whether the user was
     * at the end before the update or has auto-scroll checked.
     */
    private class AutoScrollCallback(
        private val wasAtEnd: Boolean,
        private val checkBox: MaterialCheckBox,
        private val recyclerView: RecyclerView,
        private val adapter: SftpLogAdapter
    ) : () -> Unit {
        override fun invoke() {
            if (wasAtEnd || checkBox.isChecked) {
                // Posting lets the RecyclerView apply the committed changes before the scroll to
                // the new last item.
                recyclerView.post { scrollToEnd(adapter, recyclerView) }
            }
        }

        private fun scrollToEnd(adapter: SftpLogAdapter, recyclerView: RecyclerView) {
            // Scroll to the last item
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }
}
