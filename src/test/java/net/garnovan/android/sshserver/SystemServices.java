package net.garnovan.android.sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.service.SshService;

/**
 * Plays the parts of the device that Robolectric leaves out: a primary external storage at the
 * given path (relative paths go to Robolectric's temporary folder) that holds the app's external
 * folders, and the service manager: binding to SshService reaches one live instance, and the
 * starts the app asks for are delivered to it.
 */
public class SystemServices {
    public final ServiceController<SshService> ssh;
    public final File storage;
    private final Application app;

    public SystemServices(Application app, String storagePath) {
        this.app = app;
        // A device runs one app per process; the factory of AndroidViewModels keeps the first one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        storage = ShadowEnvironment.addExternalDir(storagePath);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // the app's own external folders (Android/data/<package>) lie on it too
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Created once here; every bind and delivered start goes to this instance.
        ssh = Robolectric.buildService(SshService.class).create();
        // bindService hands out this binder, so the app reaches the same live service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SshService.class), ssh.get().onBind(null));
    }

    /**
     * Ends what the test's app left running: the service, and the user database, a process-wide
     * singleton that the next test's app must open afresh.
     */
    public void shutDown() {
        // The service goes first, while the database is still open.
        ssh.destroy();
        UserDatabase.getInstance().close();
    }

    /**
     * The device joins the Wi-Fi network of that name, or with null leaves the one it is on, and
     * tells the apps.
     */
    public void wifi(String ssid) {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Off a network the connection has no SSID
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            // Joining turns Wi-Fi on; leaving does not turn it off.
            wifi.setWifiEnabled(true);
        }
        shadowOf(wifi).setConnectionInfo(info);
        // Available either way, connected only with a network name.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        // "networkInfo" is the key of WifiManager.EXTRA_NETWORK_INFO.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", networkInfo));
        deliver();
    }

    /**
     * Runs what is due on the main thread and hands every pending start to its service.
     */
    public void deliver() {
        // Idled first so starts posted by work on the main thread are queued before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each start is taken off the queue; starts for other services are dropped, and the idle
        // after each catches starts it leads to.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SshService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every start is delivered with flags 0 and start id 1.
                ssh.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
