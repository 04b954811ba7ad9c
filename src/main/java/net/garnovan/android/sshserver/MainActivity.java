/*
 * Hosts the app's screens in one container. Home is added on a fresh start, and menu actions stack
 * other screens above it on the back stack, which finishActivity unwinds one entry at a time.
 * getPermissions lists the storage permission and, on newer systems, the notification permission.
 * The server is started or stopped by sending an intent for SshService through MainApplication.
 * Screens also ask the activity whether to hide help, whether to show pager buttons and which
 * vendor auto-start screens exist on the device.
 */
package net.garnovan.android.sshserver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import net.garnovan.android.sshserver.fragments.BrowserFragment;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

import permissionsetup.PermissionSetupItem;
import ui.AboutFragment;
import ui.HomeFragment;
import ui.UserManagementFragment;
import ui.sftplog.SftpLogFragment;
import util.AndroidVersion;
import xb.Connection;

/**
 * The app's one activity: Home, and the screens its menu opens on top of it.
 */
public class MainActivity extends Connection {

    /**
     * Vendor screens where the user allows apps to start on their own.
     */
    private static final String[][] AUTO_START_SETTINGS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Home is added only on a fresh start, because after recreation the fragment manager
        // restores Home and any stacked screen, and adding it again would put a second Home in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, HomeFragment.newInstance(true))
                    .commit();
        }
        // Both callbacks return Unit and do nothing, so the activity does not act on the outcome
        // of the request.
        requestPermissions(() -> Unit.INSTANCE, ungranted -> Unit.INSTANCE);
    }

    @Override
    public List<PermissionSetupItem> getPermissions() {
        List<PermissionSetupItem> items = new ArrayList<>();
        // From Android 11 (API R), broad file access means the all-files permission, which is
        // granted on a settings screen. The first action opens that screen for this package, and
        // the second, the general list, fills fallbackIntentAction.
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) {
            items.add(new PermissionSetupItem(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    getString(R.string.permission_rationale_storage), false,
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, getPackageName()));
        } else {
            // Older systems use the runtime write permission, with no settings action or package.
            items.add(new PermissionSetupItem(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_rationale_storage), false, null, null, null));
        }
        // The notification permission exists only from Android 13 (TIRAMISU), and the third
        // argument marks it optional.
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            items.add(new PermissionSetupItem(Manifest.permission.POST_NOTIFICATIONS,
                    getString(R.string.permission_rationale_notifications), true, null, null, null));
        }
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that navigateTo does not know fall through to the superclass.
        return navigateTo(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Back leaves the screen on top of Home first, then the app.
     */
    @Override
    protected void finishActivity() {
        // Each screen opened by navigateTo adds one back stack entry, so a count of 0 means Home
        // is showing and Back finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Opens the screen of a menu action on top of Home; false for an unknown action.
     */
    public boolean navigateTo(int actionId) {
        Fragment fragment;
        if (actionId == R.id.action_user_management) {
            fragment = UserManagementFragment.newInstance();
        } else if (actionId == R.id.action_sftp_log) {
            fragment = new SftpLogFragment();
        } else if (actionId == R.id.action_storage_browser) {
            fragment = new BrowserFragment();
        } else if (actionId == R.id.action_about) {
            fragment = AboutFragment.newInstance();
        } else {
            return false;
        }
        // The entry is named like the fragment's tag, so Connection finds the fragment on top.
        String tag = fragment.getClass().getName();
        // replace takes the current screen out of the container and addToBackStack lets
        // popBackStack bring it back. Opening two screens in a row stacks both, so Back returns
        // through each of them before Home.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        return true;
    }

    public void startServer() {
        // startServer and stopServer differ only in the extra key they send.
        sendServerCommand("Event.ServerStart");
    }

    public void stopServer() {
        sendServerCommand("Event.ServerStop");
    }

    /**
     * Both extras have empty values, so the command is carried by which keys are present, not by
     * their contents.
     */
    private void sendServerCommand(String event) {
        Intent intent = new Intent(getApplicationContext(), SshService.class);
        intent.putExtra(event, "");
        intent.putExtra("Extra.UserAction", "");
        ((MainApplication) getApplication()).startSshService(intent);
    }

    /**
     * The action bar shows whether the server runs.
     */
    public void onServerStarted() {
        getSupportActionBar().setSubtitle(R.string.active);
    }

    public void onServerStopped() {
        getSupportActionBar().setSubtitle(R.string.inactive);
    }

    /**
     * The help pages need a web view, which some TV devices lack.
     */
    public boolean shouldHideHelp() {
        return !getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    /**
     * On a TV, pages are switched with buttons instead of swipes.
     */
    public boolean shouldShowPagerControls() {
        return isTvMode();
    }

    /**
     * The vendor auto-start screens that exist on this device.
     */
    public Map<Intent, ResolveInfo> getAutoStartSettingsIntents() {
        // LinkedHashMap keeps the order of AUTO_START_SETTINGS. Components that do not resolve are
        // left out, and the map is empty when none resolves.
        Map<Intent, ResolveInfo> intents = new LinkedHashMap<>();
        for (String[] component : AUTO_START_SETTINGS) {
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]));
            // MATCH_DEFAULT_ONLY matches only activities that accept a default-category launch,
            // the same way startActivity resolves an intent, so each returned intent can be
            // started.
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                intents.put(intent, info);
            }
        }
        return intents;
    }

    public void openApplicationSettings() {
        // The package: URI names this app, so the system opens this app's own details page.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }
}
