/*
 * Base class for the dialog tests. start builds MainActivity through a kept controller, lets
 * SystemServices deliver, then takes Home from fragment_container. Subclasses call start
 * themselves after setting preferences or shadows, and they open dialogs through clicks and find
 * them by class-name tags.
 */
package app.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.SystemServices;
import net.garnovan.android.sshserver.tv.R;

/**
 * Boots the app and reaches the dialogs from Home as a user does.
 */
abstract class HomeDialogs {
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    SystemServices system;
    MainActivity activity;
    /**
     * Kept so that tests can recreate the activity.
     */
    ActivityController<MainActivity> controller;
    Fragment home;

    void start() {
        system = new SystemServices(app, "storage");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        system.deliver();
        home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void stop() {
        // A test that never called start has no services to shut down but still needs the user
        // database closed.
        if (system != null) {
            system.shutDown();
        } else {
            UserDatabase.getInstance().close();
        }
    }

    static void idle() {
        // Runs queued main-looper work, such as the fragment transactions a click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T find(FragmentManager manager, Class<T> type) {
        // The tag must be the class name; returns null when the dialog is not added.
        return (T) manager.findFragmentByTag(type.getName());
    }

    /** Home's "More automation settings" row. */
    AutomationSettingsDialog openSettings() {
        click(home.requireView(), R.id.view_group_automation_more_settings);
        return find(home.getChildFragmentManager(), AutomationSettingsDialog.class);
    }
}
