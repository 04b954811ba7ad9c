/*
 * Hosts a two-tab dialog for choosing which SSIDs apply on connect and on disconnect, stored as
 * string sets in preferences. onCreateView loads each saved set into an ArrayList of enabled
 * toggles, then builds one WifiDetectionFragment per tab that shares that list by reference. The
 * add action opens AddSsidDialogFragment and, on its result, adds or updates the name in both
 * lists and refreshes every page. Done writes the names of enabled toggles back under the two keys
 * and closes the dialog; closing with the navigation button saves nothing.
 */
package torrilix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArraySet
import app.filepicker.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import storage.Toggle
import util.PreferenceHelper
import net.garnovan.android.sshserver.MainActivity
import net.garnovan.android.sshserver.views.CustomViewPager
import net.garnovan.android.sshserver.tv.R
import adapters.GeneralPagerAdapter

class WifiDetectionSetupFragment : BaseDialogFragment(), Toolbar.OnMenuItemClickListener {

    companion object {
        private const val PREF_WIFI_SAVED_SSIDS = "garnovan.sshserver.SaveWifiList"
        private const val PREF_WIFI_DISCONNECTED_SSIDS= "garnovan.sshserver.SaveWifiDisconnectedList"

        /**
         * This order sets the page order and the tab indexes that setupTabTitles and the left and
         * right actions use.
         */
        private val tabTitles = intArrayOf(
            R.string.on_connected,
            R.string.on_disconnected
        )
    }

    private lateinit var viewPager: CustomViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Both lists are handed to the child pages by reference, so edits made there are what Done
     * saves.
     */
    private val ssids = ArrayList<Toggle>()
    private val disconnectedSsids = ArrayList<Toggle>()

    @Suppress("UNUSED_PARAMETER")
    private fun onCloseClicked(v: View) {
        dismissAllowingStateLoss()
    }

    private fun showAddSsidDialog() {
        val dialog = AddSsidDialogFragment.create { name, onConnected, onDisconnected ->
            val toggleConnected = Toggle(name, onConnected)
            // Each name goes into both lists, enabled or not according to its own checkbox.
            val toggleDisconnected = Toggle(name, onDisconnected)
            // contains uses Toggle's equals; when it matches, only the enabled state of the
            // existing entry with the same name is replaced.
            if(!ssids.contains(toggleConnected)) {
                ssids.add(toggleConnected)
            } else {
                ssids.first { it.name == toggleConnected.name }.isEnabled = toggleConnected.isEnabled
            }
            if(!disconnectedSsids.contains(toggleDisconnected)) {
                disconnectedSsids.add(toggleDisconnected)
            } else {
                disconnectedSsids.first { it.name == toggleDisconnected.name }.isEnabled = toggleDisconnected.isEnabled
            }
            val pagerAdapter = viewPager.adapter as GeneralPagerAdapter
            // The cast relies on every page being a WifiDetectionFragment, which setupViewPager
            // ensures.
            for(i in 0 until pagerAdapter.count) {
                (pagerAdapter.getItem(i) as WifiDetectionFragment).refreshList()
            }
        }
        dialog.show(childFragmentManager, AddSsidDialogFragment::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        logger.debug("onCreate")
    }

    private fun setupTabTitles(tabLayout: TabLayout) {
        var i = 0
        val max = tabTitles.size
        while(i < max) {
            val title = getString(tabTitles[i])
            // Tabs missing at an index are skipped.
            tabLayout.getTabAt(i)?.text = title
            i ++
        }
    }

    private fun setupViewPager(viewPager: CustomViewPager) {
        val adapter = GeneralPagerAdapter(childFragmentManager) 
        tabTitles.forEach { res ->
            val fragment = when(res) {
                R.string.on_connected -> WifiDetectionFragment.newInstance(this, ssids)
                R.string.on_disconnected -> WifiDetectionFragment.newInstance(this, disconnectedSsids)
                else -> null
            }
            fragment ?: return@forEach
            // The title given here is the resource id as digits; setupTabTitles later replaces
            // each tab's text with the real string.
            adapter.addFragment(fragment, res.toString())
        }
        // Leave enough space to keep all tabs
        viewPager.offscreenPageLimit = tabTitles.size
        viewPager.adapter = adapter
        // Disable paging by drag or swipe
        viewPager.setPagingEnabled(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")
        val view = inflater.inflate(
            R.layout.fragment_dialog_wifi_detection_setup, 
            container, false)

        val toolbar: MaterialToolbar = view.findViewById(R.id.fragment_dialog_wifi_detection_setup_toolbar)
        toolbar.setNavigationOnClickListener { v -> onCloseClicked(v) }

        // Left/right actions switch tabs when the activity asks for them
        val showPagerControls = (activity as MainActivity).shouldShowPagerControls()
        // shouldShowPagerControls comes from casting the host activity to MainActivity, so any
        // other host throws before these items are set.
        toolbar.menu.findItem(R.id.action_left).isVisible = showPagerControls
        toolbar.menu.findItem(R.id.action_right).isVisible = showPagerControls

        toolbar.setOnMenuItemClickListener(this)

        // Stored names are loaded as enabled toggles, and null entries are skipped.
        PreferenceHelper.getStringSet(app, PREF_WIFI_SAVED_SSIDS).forEach {
            if(it == null) return@forEach
            ssids.add(Toggle(it, true, false))
        }
        PreferenceHelper.getStringSet(app, PREF_WIFI_DISCONNECTED_SSIDS).forEach {
            if(it == null) return@forEach
            disconnectedSsids.add(Toggle(it, true, false))
        }

        viewPager = view.findViewById(R.id.viewpager_wifi_detection)
        setupViewPager(viewPager)
        tabLayout = view.findViewById(R.id.tab_layout_wifi_detection)
        tabLayout.setupWithViewPager(viewPager)
        // Titles are set after setupWithViewPager, which creates the tabs they are written to.
        setupTabTitles(tabLayout)

        return view
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_add_ssid -> { showAddSsidDialog() }
            R.id.action_done -> {
                // One set is reused: it is filled with enabled connected names, written, cleared
                // and then refilled for the disconnected list.
                val set = ArraySet<String>()
                ssids.forEach { toggle -> if (toggle.isEnabled) set.add(toggle.name) }
                PreferenceHelper.putStringSet(app, PREF_WIFI_SAVED_SSIDS, set, false)
                set.clear()
                disconnectedSsids.forEach { toggle -> if (toggle.isEnabled) set.add(toggle.name) }
                PreferenceHelper.putStringSet(app, PREF_WIFI_DISCONNECTED_SSIDS, set, true)
                dismissAllowingStateLoss()
                return true
            }
            R.id.action_left -> {
                // A missing tab falls back to the default handling and returns its result.
                val tab = tabLayout.getTabAt(0) ?: return super.onOptionsItemSelected(item)
                tab.select()
            }
            R.id.action_right -> {
                val tab = tabLayout.getTabAt(1) ?: return super.onOptionsItemSelected(item)
                tab.select()
            }
        }

        // Add, left and right fall through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item)
    }
}
