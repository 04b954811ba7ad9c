/*
 * Robolectric tests of the Wi-Fi detection setup, reached from the settings dialog. It has one tab
 * for networks that start the server on connecting and one for disconnecting. Each tab lists the
 * saved names checked, then the system's configured networks unchecked. Done stores the checked
 * names of each tab under its preference key. rows renders a tab as text, so order and check marks
 * compare in one string.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.garnovan.android.sshserver.tv.R;
import torrilix.AddSsidDialogFragment;
import torrilix.WifiDetectionSetupFragment;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class WifiDetectionSetupTest extends HomeDialogs {
    /**
     * Preference keys of the connecting and disconnecting sets.
     */
    private static final String CONNECTED = "garnovan.sshserver.SaveWifiList";
    private static final String DISCONNECTED = "garnovan.sshserver.SaveWifiDisconnectedList";
    private WifiDetectionSetupFragment setup;
    private Toolbar toolbar;

    private void openSetup(String connected, String disconnected, String... systemNetworks) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : systemNetworks) {
            WifiConfiguration network = new WifiConfiguration();
            // Configured SSIDs carry quotes, yet the rows show the bare names.
            network.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(network);
        }
        PreferenceHelper.putStringSet(app, CONNECTED, Collections.singleton(connected), true);
        PreferenceHelper.putStringSet(app, DISCONNECTED, Collections.singleton(disconnected), true);
        // Networks and saved sets are in place before the setup is opened, so it reads them.
        start();
        AutomationSettingsDialog settings = openSettings();
        click(settings.requireView(), R.id.ib_auto_start_on_wifi_detected);
        setup = find(settings.getChildFragmentManager(), WifiDetectionSetupFragment.class);
        toolbar = setup.requireView().findViewById(R.id.fragment_dialog_wifi_detection_setup_toolbar);
    }

    private RecyclerView list(int tab) {
        ViewPager pager = setup.requireView().findViewById(R.id.viewpager_wifi_detection);
        // Tab 1 is read too; ViewPager keeps the adjacent page created, so its fragment has a
        // view.
        return ((adapters.GeneralPagerAdapter) pager.getAdapter()).getItem(tab).requireView()
                .findViewById(R.id.recycler_view_wifi_detection);
    }

    /** The rows as shown, e.g. "Cafe+ alpha-" for a checked and an unchecked one. */
    private String rows(int tab) {
        RecyclerView list = list(tab);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.tv_adapter_wifi_detected_ssid)).getText())
                    .append(((Checkable) row.findViewById(R.id.cb_adapter_wifi_detected_ssid)).isChecked() ? "+ " : "- ");
        }
        // trim drops the space after the last row.
        return rows.toString().trim();
    }

    private void toggleRow(int tab, int row) {
        click(list(tab).getChildAt(row), R.id.cb_adapter_wifi_detected_ssid);
    }

    private void menu(int id) {
        // Runs the item's action as if it were chosen from the menu, without opening the menu.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(java.util.Arrays.asList(names));
    }

    @Test
    public void listsJoinSavedAndSystemNetworksSortedAndDoneSavesTheCheckedOnes() {
        openSetup("Cafe", "Home", "Office", "Cafe", "alpha");
        // Unchecked rows follow the checked ones in case-insensitive order, alpha before Office,
        // and the duplicate Cafe appears once.
        assertEquals("Cafe+ alpha- Office-", rows(0));
        assertEquals("Home+ alpha- Cafe- Office-", rows(1));
        toggleRow(0, 2);
        // A toggled row moves to the end of its new group: Office joins the checked rows after
        // Cafe.
        assertEquals("Cafe+ Office+ alpha-", rows(0));
        toggleRow(0, 0);
        // Cafe, now unchecked, lands after alpha rather than in its sorted place.
        assertEquals("Office+ alpha- Cafe-", rows(0));
        toggleRow(1, 3);
        assertEquals("Home+ Office+ alpha- Cafe-", rows(1));

        // Swipes are off; off TV there are no arrows either.
        assertFalse(toolbar.getMenu().findItem(R.id.action_right).isVisible());
        ViewPager pager = setup.requireView().findViewById(R.id.viewpager_wifi_detection);
        // A 280-pixel leftward drag at y 100, one event every 20 ms; it leaves the pager on tab 0.
        int[][] swipe = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 20}};
        for (int i = 0; i < swipe.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, swipe[i][0], swipe[i][1], 100, 0));
        }
        idle();
        assertEquals(0, pager.getCurrentItem());

        menu(R.id.action_done);
        // Done saves each tab's checked names and closes the setup.
        assertEquals(set("Office"), PreferenceHelper.getStringSet(app, CONNECTED));
        assertEquals(set("Home", "Office"), PreferenceHelper.getStringSet(app, DISCONNECTED));
        assertFalse(setup.isAdded());
    }

    @Test
    public void addedNetworkJoinsBothListsAndUpdatesOneAlreadyThere() {
        openSetup("Cafe", "Home");
        menu(R.id.action_add_ssid);
        AddSsidDialogFragment add = (AddSsidDialogFragment) setup.getChildFragmentManager()
                .findFragmentByTag(AddSsidDialogFragment.class.getSimpleName());
        click(add.requireView(), R.id.button_ok);
        // OK with an empty name only shows a toast; the dialog stays.
        assertEquals(app.getString(R.string.msg_error_ssid_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isAdded());

        // Checked for "on connected" only (the default): a new entry there, "Home" unchecked on the other tab.
        ((EditText) add.requireView().findViewById(R.id.edit_text_add_ssid)).setText("Home");
        click(add.requireView(), R.id.button_ok);
        assertFalse(add.isAdded());
        assertEquals("Cafe+ Home+", rows(0));
        // Home was checked on tab 1; adding it checked for connecting unchecks it there, so Done
        // saves an empty disconnected set.
        assertEquals("Home-", rows(1));
        menu(R.id.action_done);
        assertEquals(set("Cafe", "Home"), PreferenceHelper.getStringSet(app, CONNECTED));
        assertEquals(set(), PreferenceHelper.getStringSet(app, DISCONNECTED));
    }

    @Test
    public void onTvTheToolbarArrowsSwitchTabs() {
        // Off TV the arrows are hidden; in TV mode they move the pager one tab each way.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        openSetup("Cafe", "Home");
        ViewPager pager = setup.requireView().findViewById(R.id.viewpager_wifi_detection);
        menu(R.id.action_right);
        assertEquals(1, pager.getCurrentItem());
        menu(R.id.action_left);
        assertEquals(0, pager.getCurrentItem());
    }
}
