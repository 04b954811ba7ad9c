/*
 * Robolectric tests of the automation settings dialog, opened from Home as a user would open it,
 * through HomeDialogs. Each test sets preferences or system shadows first and then calls start,
 * because the dialog reads them when it opens. Switches are checked against the preference keys
 * that the start triggers read. The location request is answered by finding the started permission
 * intent and feeding a result back to the activity, as the system screen would. Vendor auto-start
 * screens are registered in the shadow package manager to drive the boot help chooser.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import net.garnovan.android.sshserver.tv.R;
import settings.PrefKeys;
import storage.ThemeOption;
import util.PreferenceHelper;
import util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class AutomationSettingsDialogTest extends HomeDialogs {
    /**
     * RULES[i] is the preference written by SWITCHES[i]; the loop in the first test relies on this
     * pairing by index.
     */
    private static final String[] RULES = {"garnovan.sshserver.StartOnBoot", "garnovan.sshserver.StartOnAppStarts",
            "garnovan.sshserver.StartOnPowerConnected", "garnovan.sshserver.StartOnPowerDisconnected"};
    private static final int[] SWITCHES = {R.id.sw_auto_start_on_boot, R.id.sw_auto_start_on_app_start,
            R.id.sw_auto_start_on_power_connected, R.id.sw_auto_stop_on_power_disconnected};

    /**
     * Extra holding the requested permission names; replacing NAMES with RESULTS gives the key for
     * the grant results, android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private boolean pref(String key) {
        return PreferenceHelper.getBoolean(app, key);
    }

    private String hostKeyFile() {
        // Returns null when no host key file has been stored.
        return PreferenceHelper.getString(app, "garnovan.sshserver.HostKeyFilename", null);
    }

    private static boolean checked(View root, int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    @Test
    public void startRuleSwitchesShowAndWriteWhatTheTriggersRead() {
        // Only the first rule starts on, so switch 0 shows checked and the others unchecked; one
        // click flips each, leaving rule 0 false and the rest true.
        PreferenceHelper.putBoolean(app, RULES[0], true);
        start();
        View v = openSettings().requireView();
        for (int i = 0; i < RULES.length; i++) {
            assertEquals(RULES[i], i == 0, checked(v, SWITCHES[i]));
            click(v, SWITCHES[i]);
            assertEquals(RULES[i], i != 0, pref(RULES[i]));
        }
    }

    @Test
    public void wakeLockSwitchTakesAndReleasesTheRunningServersLock() {
        PreferenceHelper.putInt(app, "garnovan.sshserver.SshPort", 2320);
        start();
        activity.startServer();
        system.deliver();
        // The wake lock switch is tested against a running server, so the server is started first
        // on a fixed port.
        assertTrue(app.getSshService().isServerRunning());
        View v = openSettings().requireView();
        click(v, R.id.sw_wake_lock);
        system.deliver();
        // The latest lock is the one the first toggle created; the second toggle must release that
        // same object.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(pref("garnovan.sshserver.WakeLock") && lock.isHeld());
        click(v, R.id.sw_wake_lock);
        system.deliver();
        assertFalse(pref("garnovan.sshserver.WakeLock") || lock.isHeld());
        activity.stopServer();
        system.deliver();
    }

    /** Answers the location request as the system's permission screen does. */
    private void answerLocationRequest(boolean grant) {
        Intent request;
        // Skips any other started activities; if no permission request was started, request
        // becomes null and getAction throws.
        do {
            request = shadowOf(activity).getNextStartedActivity();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        String[] names = request.getStringArrayExtra(NAMES);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(names));
        if (grant) {
            // Granting before the result arrives lets the dialog's own permission check see the
            // permission as granted.
            shadowOf(app).grantPermissions(names);
        }
        // The result carries one grant or deny code per requested name, matching the single
        // location permission.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra(NAMES.replace("NAMES", "RESULTS"), new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
    }

    @Test
    public void wifiSwitchIsStoredOnlyOnceLocationIsGranted() {
        start();
        View v = openSettings().requireView();
        click(v, R.id.sw_auto_start_on_wifi_detected);
        // On denial nothing is stored and a toast explains the request.
        answerLocationRequest(false);
        assertFalse(pref(PrefKeys.WIFI_START_ENABLED));
        assertEquals(app.getString(R.string.msg_request_access_coarse_location_permission), ShadowToast.getTextOfLatestToast());

        // the switch went back off with the denial: one press turns it on again
        click(v, R.id.sw_auto_start_on_wifi_detected);
        answerLocationRequest(true);
        assertTrue(pref(PrefKeys.WIFI_START_ENABLED));

        // Turning the switch off writes false at once, with no permission involved.
        click(v, R.id.sw_auto_start_on_wifi_detected);
        assertFalse(pref(PrefKeys.WIFI_START_ENABLED));
        click(v, R.id.sw_auto_start_on_wifi_detected);
        // Already granted: stored at once, nothing asked.
        assertTrue(pref(PrefKeys.WIFI_START_ENABLED));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onTvADeniedLocationLeadsToTheAppSettings() {
        // In TV mode with a rationale pending, the click shows a confirm dialog instead of the
        // permission request, and the switch stays off.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        start();
        View v = openSettings().requireView();
        click(v, R.id.sw_auto_start_on_wifi_detected);
        assertFalse(checked(v, R.id.sw_auto_start_on_wifi_detected) || pref(PrefKeys.WIFI_START_ENABLED));
        confirm();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI's scheme-specific part is the app's package, so the settings screen opens
        // on this app.
        assertEquals(app.getPackageName(), intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void hostKeyChoicesAndNightModeAreStoredAsTheServerAndAppReadThem() {
        // With this file stored, the spinner offers three keys and selects ECDSA 384.
        PreferenceHelper.putString(app, "garnovan.sshserver.HostKeyFilename", "ecdsa384_key_fix.pem");
        start();
        AutomationSettingsDialog settings = openSettings();
        Spinner hostKey = settings.requireView().findViewById(R.id.spinner_host_key);
        assertEquals(3, hostKey.getCount());
        assertEquals(app.getString(R.string.host_key_ecdsa384), hostKey.getSelectedItem());
        assertEquals("ecdsa384_key_fix.pem", hostKeyFile());
        // The selection callback runs only during idle, and there index 0 is stored as
        // sshdserver_ca_cert.pub.
        hostKey.setSelection(0);
        idle();
        assertEquals("sshdserver_ca_cert.pub", hostKeyFile());
        settings.dismiss();

        // Once left, ECDSA 384 is no longer offered.
        settings = openSettings();
        hostKey = settings.requireView().findViewById(R.id.spinner_host_key);
        assertEquals(2, hostKey.getCount());
        assertEquals(app.getString(R.string.host_key_rsa), hostKey.getSelectedItem());

        Spinner nightMode = settings.requireView().findViewById(R.id.spinner_night_mode);
        assertEquals(ThemeOption.NightMode.FOLLOW_SYSTEM, ((ThemeOption) nightMode.getSelectedItem()).mode);
        // Index 2 is NOT_NIGHT; it is stored and also applied as AppCompat's default night mode.
        nightMode.setSelection(2);
        idle();
        assertEquals(ThemeOption.NightMode.NOT_NIGHT, StorageUtils.getNightMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void addVendorScreen(String pkg, String cls) {
        // Registers the activity so that package manager queries find it; the registration stays
        // for the rest of the test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
    }

    private View bootHelp(AutomationSettingsDialog settings) {
        return settings.requireView().findViewById(R.id.ib_auto_start_on_boot);
    }

    @Test
    public void bootHelpLeadsToTheVendorAutoStartScreens() {
        start();
        AutomationSettingsDialog settings = openSettings();
        // With no vendor screen installed, the help button is hidden.
        assertEquals(View.GONE, bootHelp(settings).getVisibility());
        settings.dismiss();

        addVendorScreen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        settings = openSettings();
        // With one vendor screen, confirming starts it directly and no chooser is added.
        bootHelp(settings).performClick();
        confirm();
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertNull(find(settings.getChildFragmentManager(), OpenIntentsDialog.class));
        settings.dismiss();

        addVendorScreen("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");
        settings = openSettings();
        // Both vendor screens are now registered, so confirming shows a chooser instead.
        bootHelp(settings).performClick();
        confirm();
        // the chooser outlives the activity being made again, e.g. on a configuration change
        controller.recreate();
        // Recreation replaces the activity and its fragments, so every reference is looked up
        // again from the new managers.
        activity = controller.get();
        home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        settings = find(home.getChildFragmentManager(), AutomationSettingsDialog.class);
        OpenIntentsDialog chooser = find(settings.getChildFragmentManager(), OpenIntentsDialog.class);
        GridView grid = chooser.requireView().findViewById(R.id.grid_view_open_intents);
        assertEquals(2, grid.getCount());
        // Position 1 is the screen registered second; picking it starts that package and dismisses
        // the chooser.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("com.asus.mobilemanager", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(chooser.isAdded());
    }

    @Test
    public void batteryRowShowsOnlyWithoutExemptionAndHandsOverToKeepRunning() {
        start();
        AutomationSettingsDialog settings = openSettings();
        View v = settings.requireView();
        // The shadow power manager starts with no exemption, so the row shows.
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_android_12_battery_optimization).getVisibility());
        click(v, R.id.iv_android_12_battery_optimization);
        // The icon closes the settings dialog and opens KeepRunningDialog on the activity's
        // manager, not on Home's.
        assertFalse(settings.isAdded());
        assertNotNull(find(activity.getSupportFragmentManager(), KeepRunningDialog.class));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With the exemption granted, a newly opened dialog hides the row.
        assertEquals(View.GONE, openSettings().requireView().findViewById(R.id.ll_android_12_battery_optimization).getVisibility());
    }
}
