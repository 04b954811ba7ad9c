/*
 * Lists SSIDs as toggles in a RecyclerView, with enabled ones first and then ordered by name
 * ignoring case, and moves a row when its toggle changes. The ssids list is the same ArrayList the
 * parent passes to newInstance, so edits to it here are seen by the parent. onCreateView merges
 * the device's saved Wi-Fi networks into that list, sorts it and attaches the adapter, which
 * reports checkbox changes to onSsidCheckedChanged. Row moves start only after a posted markReady
 * has run following adapter attachment.
 */
package torrilix

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.DividerItemDecoration
import app.base.BaseFragment
import listeners.SsidCheckListener
import storage.Toggle
import util.AndroidVersion
import util.NetworkUtils
import net.garnovan.android.sshserver.tv.R
import app.ui.adapter.WifiSsidAdapter

class WifiDetectionFragment : BaseFragment(), SsidCheckListener {

    private var parentFragment : WifiDetectionSetupFragment? = null
    private lateinit var ssids : ArrayList<Toggle>
    private lateinit var recyclerView : RecyclerView
    /**
     * Stays false until markReady runs; before that, check changes update the toggle but do not
     * move its row.
     */
    private var ready = false
    private lateinit var textView: View

    companion object {

        fun newInstance(parentFragment: WifiDetectionSetupFragment, ssidList: ArrayList<Toggle>): WifiDetectionFragment {
            val fragment = WifiDetectionFragment()
            fragment.parentFragment = parentFragment
            fragment.ssids = ssidList
            return fragment
        }
    }

    private fun postReinsert(position: Int, toggle: Toggle) {
        // Deferring to the view's message queue makes the removal and notifications happen after
        // the current checkbox callback returns.
        recyclerView.post { reinsertSsid(position, toggle) }
    }

    /**
     * Keeps the order of compareSsids without resorting: the toggle is removed, then placed before
     * the first entry it sorts ahead of, or at the end. Example: [A on, C on, B off] with B just
     * enabled at 2 becomes [A, C], the scan stops at C, and B is inserted at 1.
     */
    private fun reinsertSsid(position: Int, toggle: Toggle) {
        // Find new position for the ssid that was checked
        try {
            // Delete item from list
            ssids.removeAt(position)
            var i = 0
            // Find new position
            while (i < ssids.size) {
                val otherToggle = ssids[i]
                // A disabled entry always goes after the enabled ones
                if(toggle.isEnabled || !otherToggle.isEnabled) {
                    // Stop at the first entry this one sorts before
                    if (toggle.name.compareTo(otherToggle.name, true) <= 0
                                || toggle.isEnabled && !otherToggle.isEnabled)
                        break
                }
                i++
            }
            ssids.add(i, toggle)
            recyclerView.adapter!!.notifyItemRemoved(position)
            recyclerView.adapter!!.notifyItemInserted(i)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun markReady() { ready = true }

    @SuppressLint("MissingPermission")
    private fun loadSavedNetworks(wifiManager: WifiManager) {
        // A null result shows a toast and leaves the list untouched.
        val networks = wifiManager.configuredNetworks ?: run {
            showToast(getString(R.string.msg_could_not_get_saved_networks))
            return
        }
        val ssidsFromWifiManager = ArrayList<Toggle>()
        for(conf in networks) {
            // Null configurations are skipped, and each SSID is passed through normalizeSsid
            // before it is compared with the stored list.
            val ssid = conf?.let { NetworkUtils.normalizeSsid(it.SSID) } ?: continue
            ssidsFromWifiManager.add(Toggle(ssid, false, false))
        }
        // Both membership checks go through Toggle's equals. Stored entries with no matching saved
        // network get setChecked(true), and saved networks not yet stored are appended.
        ssids.forEach {
            if(!ssidsFromWifiManager.contains(it)) {
                it.setChecked(true)
            }
        }
        ssidsFromWifiManager.forEach {
            if(!ssids.contains(it)) {
                ssids.add(it)
            }
        }
    }

    private fun sortSsids() {
        ssids.sortWith { o1, o2 -> compareSsids(o1, o2) }
        if (ssids.isEmpty() && AndroidVersion.isAtLeast(Build.VERSION_CODES.Q)) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun compareSsids(o1: Toggle, o2: Toggle) : Int {
        return if (o1.isEnabled xor o2.isEnabled) {
            if (o1.isEnabled) -1 else 1
        } else {
            o1.name.compareTo(o2.name, true)
        }
    }

    fun refreshList() {
        // Sorts the whole list rather than moving one row, so entries the parent appended also
        // land in place.
        sortSsids()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onSsidCheckedChanged(position: Int, checked: Boolean) {
        val toggle = ssids[position]
        // A call that matches the current state is ignored, so repeated notifications never move
        // the row.
        if (toggle.isEnabled == checked) return
        toggle.isEnabled = checked
        if (ready) {
            postReinsert(position, toggle)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mLogger.debug("onCreateView")
        val view = inflater.inflate(
            R.layout.fragment_wifi_detection, 
            container, false)
        bindMessageView(view)
        recyclerView = view.findViewById(R.id.recycler_view_wifi_detection)
        val layoutManager = LinearLayoutManager(mActivity)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(mActivity))
        textView = view.findViewById(R.id.text_view_wifi_android_q_information)

        // If wifiManager not set, device doesn't have wifi
        val wifiManager: WifiManager? = mApplication.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if(wifiManager == null) {
            showMessageView(
                R.string.error_device_does_not_have_wifi,
                android.R.string.ok,
                null, -1, null)
            return view
        }

        // ssids is not set when the fragment was recreated by the system
        if(!this::ssids.isInitialized) {
            showMessageView(
                R.string.error_activity_recreated,
                android.R.string.ok,
                null, -1, null)
            return view
        }
        
        try {
            loadSavedNetworks(wifiManager)
        } catch (e: Exception) {
            // ignore
        }
        sortSsids()
        val adapter = WifiSsidAdapter(mActivity, ssids, this)
        recyclerView.adapter = adapter
        // Readiness is deferred to the view's message queue, so check changes reported before that
        // message runs do not become row moves.
        recyclerView.post { markReady() }
        return view
    }
}
