package net.garnovan.android.sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import net.garnovan.android.sshserver.service.SshService;

/**
 * Plays the part of Android's service manager, which Robolectric leaves out: binding to SshService
 * reaches one live instance, and the starts the app asks for are delivered to it.
 */
public class SystemServices {
    public final ServiceController<SshService> ssh;
    private final Application app;

    public SystemServices(Application app) {
        this.app = app;
        ssh = Robolectric.buildService(SshService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SshService.class), ssh.get().onBind(null));
    }

    /**
     * Runs what is due on the main thread and hands every pending start to its service.
     */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SshService.class.getName().equals(intent.getComponent().getClassName())) {
                ssh.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
