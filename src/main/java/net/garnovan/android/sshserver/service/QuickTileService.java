/*
 * Provides the Quick Settings tile that shows and switches the SSH server. `onStartListening` sets
 * the tile from the service's running state. A tap sends a start or stop intent to `SshService`
 * through `MainApplication`, based on the state the tile currently shows. Any other tile state
 * opens `MainActivity` instead, asking the user to unlock first when the device is locked.
 * `onStartCommand` updates the tile when start or stop events are delivered to this service.
 */
package net.garnovan.android.sshserver.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.tv.R;

@TargetApi(Build.VERSION_CODES.N)
public class QuickTileService extends TileService {

    // =============================================================================================
    // Overridden methods
    // =============================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the base class's binder, which the system uses to drive the tile callbacks.
        return super.onBind(intent);
    }

    @Override
    public void onClick() {
        toggleServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start and stop event extras change the tile. The start event is checked first,
        // so an intent carrying both shows the tile as active.
        if(intent != null) {
            BaseBundle bundle = intent.getExtras();
            if(bundle != null) {
                if(bundle.containsKey("Event.ServerStart")) {
                    updateTileState(getQsTile(), Tile.STATE_ACTIVE);
                } else if(bundle.containsKey("Event.ServerStop")) {
                    updateTileState(getQsTile(), Tile.STATE_INACTIVE);
                }
            }
        }
        // The service is not recreated after being killed; `onStartListening` resyncs the tile the
        // next time it is shown.
        return START_NOT_STICKY;
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // When the application is not a `MainApplication`, the tile keeps whatever state it
        // already had.
        if(getApplication() instanceof MainApplication) {
            SshService sshService = ((MainApplication) getApplication()).getSshService();
            // A missing service is shown as inactive.
            int state = sshService != null && sshService.isServerRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
            updateTileState(getQsTile(), state);
        }
    }

    // =============================================================================================
    // Private methods
    // =============================================================================================
    private void toggleServer() {
        final Tile tile = getQsTile();
        final Intent intent = new Intent(getApplicationContext(), SshService.class);
        // Marks the command as coming from the user, the same marker the broadcast receiver
        // forwards.
        intent.putExtra("Extra.UserAction", "");
        boolean handled = true;
        final MainApplication application = getApplicationContext() instanceof MainApplication ? (MainApplication) getApplicationContext() : null;
        // The state the tile shows picks the command: active sends stop and inactive sends start.
        // Any other state, such as unavailable, sends nothing and opens the app instead.
        switch (tile.getState()) {
            case Tile.STATE_ACTIVE: {
                intent.putExtra("Event.ServerStop", "");
                break;
            }
            case Tile.STATE_INACTIVE: {
                intent.putExtra("Event.ServerStart", "");
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if(handled) {
            if(application != null) {
                application.startSshService(intent);
            }
        } else {
            // `startActivityAndCollapse` opens the activity and closes the panel. On the lock
            // screen, `unlockAndRun` first asks the user to unlock and then runs
            // `launchMainActivity`.
            if(!isLocked()) {
                startActivityAndCollapse(new Intent(getApplicationContext(), MainActivity.class));
            } else {
                unlockAndRun(this::launchMainActivity);
            }
        }
    }

    private void launchMainActivity() {
        Intent launchMainActivity = new Intent(getApplicationContext(), MainActivity.class);
        // A service has no task of its own to start the activity in.
        launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchMainActivity);
    }

    private void updateTileState(final Tile tile, int state) {
        // `getQsTile` can return null when the tile is not bound, so the update is skipped then.
        if(tile != null) {
            String stateString;
            switch (state) {
                case Tile.STATE_ACTIVE: {
                    stateString = getString(R.string.active);
                    break;
                }
                case Tile.STATE_INACTIVE: {
                    stateString = getString(R.string.inactive);
                    break;
                }
                default: {
                    // States other than active and inactive get this fixed label instead of a
                    // string resource.
                    stateString = "No user enabled";
                    break;
                }
            }
            tile.setLabel(stateString);
            tile.setState(state);
            // The setters change only the local `Tile` object; `updateTile` pushes the label and
            // state to the system UI.
            tile.updateTile();
        }
    }
}
