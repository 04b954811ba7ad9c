/*
 * Robolectric tests for the Home screen's power button, run against the app that AppTestCase
 * boots. The first test shows that a start is refused, with a dialog and no service, when no user
 * is active or when the port or idle timeout is invalid. The second test starts the server from
 * Home. It follows the status text, the foreground notification and the session list through a
 * login and then a stop. The third test checks that a failed native port only raises a toast and
 * leaves the server serving on its own port.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.sshd.ClientSession;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

public class HomeFragmentTest extends AppTestCase {

    @Test
    public void startIsRefusedForBadSettingsAndWithoutActiveUser() {
        // With no active user, pressing power raises a dialog instead of starting the service.
        activity.findViewById(R.id.btn_service_power).performClick();
        AlertDialog noUser = latestDialog();
        assertEquals(app.getString(R.string.msg_no_user_active), message(noUser));
        // The positive button leads to the user list; popping the back stack returns to Home for
        // the settings cases.
        noUser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UserManagementFragment.class.getName()));
        activity.getSupportFragmentManager().popBackStackImmediate();

        addUser("alice", "pw", folder("alice", true));
        // Each row holds a port text, an idle timeout text and the expected message. For example,
        // "80" is reserved, "70000" is out of range, and a timeout of "10" gets the too-short
        // message formatted with 60.
        String[][] cases = {
                {"abc", "300", app.getString(R.string.msg_invalid_port)},
                {"80", "300", app.getString(R.string.msg_using_reserved_port)},
                {"70000", "300", app.getString(R.string.msg_out_of_range_port)},
                {"2300", "10", app.getString(R.string.msg_idle_timeout_too_short, 60)},
        };
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.edt_port)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.edt_idle_timeout)).setText(c[1]);
            activity.findViewById(R.id.btn_service_power).performClick();
            // Pending work is delivered before the latest dialog is read, so the refusal for this
            // row is the one checked.
            system.deliver();
            assertEquals(c[2], message(latestDialog()));
            // A refused start leaves the app without an SSH service.
            assertNull(app.getSshService());
        }
    }

    @Test
    public void startFromHomeRunsTheServerAndListsSessionsUntilStop() throws Exception {
        addUser("alice", "pw", folder("alice", true));
        // With the stored port removed, the assertions below expect the running port, PORT, to be
        // written back to the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("garnovan.sshserver.SshPort").commit();
        startFromHome();
        SshService service = app.getSshService();
        assertTrue(service.isServerRunning());
        assertEquals(PORT, service.getPort());
        assertEquals(PORT, PreferenceManager.getDefaultSharedPreferences(app).getInt("garnovan.sshserver.SshPort", 0));
        assertEquals(app.getString(R.string.service_running_on_addresses), text(R.id.tv_service_status));
        assertEquals(app.getString(R.string.stop_server), text(R.id.btn_service_power));

        // Time is let pass before the notification is read, so its title reflects the running
        // port.
        idle(600);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.service_running_on_port, PORT),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ClientSession session = login("alice", "pw", null);
        assertNotNull(session);
        RecyclerView sessions = activity.findViewById(R.id.rv_active_sessions);
        // The session list fills after the login completes, so it is polled rather than read at
        // once.
        waitFor(() -> sessions.getAdapter().getItemCount() == 1);
        assertEquals(1, sessions.getAdapter().getItemCount());
        idle(600);
        // Notification id 1 carries the client count as its sub text, here formatted with 1.
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.number_clients, 1),
                notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // A second power press stops the server; the open client session must then close within
        // 5000 ms.
        activity.findViewById(R.id.btn_service_power).performClick();
        system.deliver();
        assertFalse(service.isServerRunning());
        session.waitFor(ClientSession.CLOSED, 5000);
        assertTrue(session.isClosed());
        assertEquals(app.getString(R.string.service_not_running), text(R.id.tv_service_status));
        idle(600);
        // Once the server has stopped, the session list empties.
        assertEquals(0, sessions.getAdapter().getItemCount());
    }

    @Test
    public void failureToOpenNativePortIsToldAndServerStaysOnItsPort() throws Exception {
        // Turning on the native port preference makes startup try an extra port; the test expects
        // that attempt to fail and to be reported.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("garnovan.sshserver.NativeSshPort", true).commit();
        addUser("alice", "pw", folder("alice", true));
        startFromHome();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the message text before its argument is compared, because the failure detail that
        // follows varies.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.msg_native_port_open_failed, "")));
        assertEquals(PORT, app.getSshService().getPort());
        // The server is still reachable on PORT after the native port failure.
        assertNotNull(login("alice", "pw", null));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog is cast without a check, so a non-AlertDialog here fails the test with a
     * ClassCastException.
     */
    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * AlertDialog puts its message in the platform's message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
