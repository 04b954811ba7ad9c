/*
 * Checks the ways the SSH server is started and stopped from outside the main screen: boot, power
 * and Wi-Fi events under their preference switches, start, stop and toggle broadcasts, the
 * home-screen widget and the quick settings tile. Each test adds a user with a writable folder,
 * fires a trigger and then checks running(). Every trigger is followed by system.deliver() before
 * its effect is asserted, and preferences are written with commit() so the stored value is in
 * place before the next broadcast.
 */
package net.garnovan.android.sshserver.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Set;

import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.service.QuickTileService;
import net.garnovan.android.sshserver.tv.R;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1;
import settings.PrefKeys;

public class TriggersTest extends AppTestCase {

    @Test
    public void bootPowerAndWifiStartOrStopTheServerWhenSwitchedOn() {
        addUser("alice", "pw", folder("alice", true));
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, CustomBroadcastReceiver.class));
        // With StartOnBoot still off, the boot broadcast leaves the server stopped.
        assertFalse(running());

        setting("garnovan.sshserver.StartOnBoot");
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, CustomBroadcastReceiver.class));
        assertTrue(running());

        setting("garnovan.sshserver.StartOnPowerDisconnected");
        // Power broadcasts carry no target class, so they reach whichever receivers the app
        // registered for these actions.
        receive(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertFalse(running());
        setting("garnovan.sshserver.StartOnPowerConnected");
        receive(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(running());
        receive(new Intent(Intent.ACTION_POWER_DISCONNECTED));

        setting(PrefKeys.WIFI_START_ENABLED);
        // Home is in both Wi-Fi lists: joining Office leaves the server stopped, joining Home
        // starts it, and dropping Wi-Fi (null) stops it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("garnovan.sshserver.SaveWifiList", Set.of("Home"))
                .putStringSet("garnovan.sshserver.SaveWifiDisconnectedList", Set.of("Home")).commit();
        system.wifi("Office");
        assertFalse(running());
        system.wifi("Home");
        assertTrue(running());
        system.wifi(null);
        assertFalse(running());
    }

    @Test
    public void broadcastsTileAndWidgetsControlTheServer() {
        addUser("alice", "pw", folder("alice", true));
        receive(new Intent("net.garnovan.android.sshserver.START_SERVER").setClass(app, CustomBroadcastReceiver.class));
        assertTrue(running());
        // TOGGLE flips the state each time it is received: stopped after the first one, running
        // again after the second.
        receive(new Intent("net.garnovan.android.sshserver.TOGGLE_SERVER").setClass(app, CustomBroadcastReceiver.class));
        assertFalse(running());
        receive(new Intent("net.garnovan.android.sshserver.TOGGLE_SERVER").setClass(app, CustomBroadcastReceiver.class));
        assertTrue(running());
        receive(new Intent("net.garnovan.android.sshserver.STOP_SERVER").setClass(app, CustomBroadcastReceiver.class));
        assertFalse(running());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric's widget manager inflates the widget with its layout, and the button's click
        // is delivered like a tap on the home screen.
        int widget = widgets.createWidget(ControllerWidget3x1.class, R.layout.widget_controller_3x1);
        widgets.getViewFor(widget).findViewById(R.id.widget_button).performClick();
        system.deliver();
        assertTrue(running());
        // Once the server is running, the widget's status text names the port it listens on.
        assertEquals(app.getString(R.string.service_running_on_port, PORT),
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_status)).getText().toString());

        QuickTileService tileService = Robolectric.buildService(QuickTileService.class).create().get();
        // With the server running, onStartListening sets the tile to active, and a click on it
        // stops the server.
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        tileService.onClick();
        system.deliver();
        assertFalse(running());
        // an unavailable tile opens the app, on the lock screen once the user unlocks
        tileService.getQsTile().setState(Tile.STATE_UNAVAILABLE);
        // The lock screen is simulated; a click on the unavailable tile must then open the app's
        // main screen.
        shadowOf(tileService).setLocked(true);
        tileService.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is started from a service, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private boolean running() {
        // getSshService() returns null while no service is present, so it is checked before
        // isServerRunning.
        return app.getSshService() != null && app.getSshService().isServerRunning();
    }

    private void setting(String key) {
        // commit() writes synchronously, so the switch is stored before the next broadcast is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    private void receive(Intent intent) {
        // The broadcast is only queued here; system.deliver() follows before anything depends on
        // its effect.
        app.sendBroadcast(intent);
        system.deliver();
    }
}
