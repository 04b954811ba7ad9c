/*
 * Robolectric tests of the dialogs Home opens for a host address, for keeping the server running
 * and for help. Each test starts the app through HomeDialogs and opens the dialog. It then checks
 * the texts the dialog shows and the intents it starts, and, with checkActivities on, that nothing
 * starts when no activity resolves.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import hostinfo.HostInfoDialog;
import net.garnovan.android.sshserver.tv.R;

@RunWith(RobolectricTestRunner.class)
public class HomeInfoDialogsTest extends HomeDialogs {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void hostInfoShowsTheCommandsForTheAddress() {
        start();
        // As Home does on a click on one of its address rows.
        HostInfoDialog dialog = new HostInfoDialog();
        Bundle args = new Bundle();
        args.putString("HOST", "192.168.1.20");
        args.putInt("PORT", 2320);
        dialog.setArguments(args);
        dialog.show(home.getChildFragmentManager(), HostInfoDialog.class.getName());
        idle();
        View v = dialog.requireView();
        assertEquals("ssh://192.168.1.20:2320", text(v, R.id.tv_host_info_address));
        assertEquals("ssh -p 2320 USER@192.168.1.20", text(v, R.id.tv_host_info_ssh));
        assertEquals("sftp -P 2320 USER@192.168.1.20", text(v, R.id.tv_host_info_sftp));
        assertEquals("scp -P 2320 FILE USER@192.168.1.20:", text(v, R.id.tv_host_info_scp));
        assertEquals("sftp://192.168.1.20:2320", text(v, R.id.tv_host_info_url));
        click(v, R.id.button_host_info_close);
        // The close button dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    private KeepRunningDialog openKeepRunning() {
        click(home.requireView(), R.id.view_group_keep_server_running);
        return find(home.getChildFragmentManager(), KeepRunningDialog.class);
    }

    @Test
    public void keepRunningShowsTheExemptionAndOpensBatterySettingsWhereTheyExist() {
        start();
        KeepRunningDialog dialog = openKeepRunning();
        // There is no exemption by default, so the status reads not granted.
        assertEquals(app.getString(R.string.keep_running_not_granted), text(dialog.requireView(), R.id.tv_keep_running_status));
        click(dialog.requireView(), R.id.button_keep_running_open_settings);
        // Starting the settings screen also dismisses the dialog.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isAdded());

        // A TV without that screen: told so, and the dialog stays.
        shadowOf(app).checkActivities(true);
        // Set before reopening, so the new dialog reads the exemption.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        dialog = openKeepRunning();
        assertEquals(app.getString(R.string.keep_running_granted), text(dialog.requireView(), R.id.tv_keep_running_status));
        click(dialog.requireView(), R.id.button_keep_running_open_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isAdded());
        // The failure appears as a separate dialog whose android message view holds the text.
        assertEquals(app.getString(R.string.msg_unable_to_open_white_list_settings),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    private WebView openHelp() {
        click(home.requireView(), R.id.ib_guide_disconnect);
        // The help dialog sits on the activity's fragment manager, unlike Home's own dialogs.
        return find(activity.getSupportFragmentManager(), HelpWebViewDialog.class).requireView().findViewById(R.id.webview);
    }

    /**
     * The German locale has no guide, so the English page loads; opening the asset throws
     * IOException if it is missing.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void helpOpensTheBundledGuideInEnglishWhenTheLanguageHasNone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        start();
        WebView web = openHelp();
        String url = "file:///android_asset/guide/lang_en/disconnect.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();

        // on another page the remote's arrows move in it, and back returns to the entry page
        String page = "file:///android_asset/guide/lang_en/other.html";
        web.loadUrl(page);
        // Reads the key listener from View's private listener holder by reflection, since it has
        // no getter.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // false leaves the arrow to the WebView, so the page stays loaded.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Back is consumed and reloads the entry page.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a web link on a device with no browser is not opened, and the help stays
        shadowOf(app).checkActivities(true);
        // true marks the link as handled even though nothing could start.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
