/*
 * Turns incoming broadcasts into commands for `SshService`. Boot completion (only when the
 * start-on-boot preference is set), start, stop and toggle each become a service intent with an
 * event extra, started through `MainApplication`. Wi-Fi network state changes are passed to the
 * application unchanged. Nothing is sent if the application context is not a `MainApplication`.
 */
package net.garnovan.android.sshserver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import util.AndroidVersion;
import util.PreferenceHelper;

import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.service.SshService;

public class CustomBroadcastReceiver extends BroadcastReceiver {

    // =============================================================================================
    // Public methods
    // =============================================================================================
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final Intent serviceIntent = new Intent(context, SshService.class);
        // The service intent keeps the broadcast's action and copies only the user-action marker.
        // Its value is replaced with an empty string, since only the presence of the key is passed
        // on.
        serviceIntent.setAction(action);
        if(intent.hasExtra("Extra.UserAction")) {
            serviceIntent.putExtra("Extra.UserAction", "");
        }
        boolean send = false;
        // Each branch checks this for null before setting `send`, so a true `send` below implies a
        // non-null application.
        final MainApplication application = context.getApplicationContext() instanceof MainApplication ? (MainApplication) context.getApplicationContext() : null;
        // `LOCKED_BOOT_COMPLETED` exists from API 24 and is matched by its string. Both boot
        // actions start the server only when the preference is true.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action) || (AndroidVersion.isAtLeast(Build.VERSION_CODES.N) && "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action))) {
            if(application != null && PreferenceHelper.getBoolean(context, "garnovan.sshserver.StartOnBoot")) {
                serviceIntent.putExtra("Event.ServiceStartOnBoot", true);
                send = true;
            }
        } else if("net.garnovan.android.sshserver.START_SERVER".equals(action)) {
            if(application != null) {
                serviceIntent.putExtra("Event.ServerStart", "");
                send = true;
            }
        } else if("net.garnovan.android.sshserver.STOP_SERVER".equals(action)) {
            if(application != null) {
                serviceIntent.putExtra("Event.ServerStop", "");
                send = true;
            }
        } else if("net.garnovan.android.sshserver.TOGGLE_SERVER".equals(action)) {
            if(application != null) {
                SshService sshService = application.getSshService();
                // A missing service counts as stopped, so a toggle then starts the server. A
                // running server gets a stop event.
                serviceIntent.putExtra(sshService != null && sshService.isServerRunning() ? "Event.ServerStop" : "Event.ServerStart", "");
                send = true;
            }
        } else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            if(application != null) {
                // This is forwarded to the application and is not a service command, so `send`
                // stays false.
                application.dispatchIntent(intent);
            }
        }
        if(send) {
            application.startSshService(serviceIntent);
        }
    }
}
