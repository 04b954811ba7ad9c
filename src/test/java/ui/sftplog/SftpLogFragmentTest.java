/*
 * Robolectric test for the SFTP log screen: once the log switch is on, SFTP commands from a
 * logged-in client appear in the list, and clearing the list after confirmation shows the
 * empty-state text again.
 */
package ui.sftplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.sshd.client.SftpClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.sshserver.tv.R;

public class SftpLogFragmentTest extends AppTestCase {

    @Test
    public void switchedOnLogListsSftpTrafficUntilCleared() throws Exception {
        addUser("alice", "pw", folder("docs", true));
        startFromHome();
        activity.navigateTo(R.id.action_sftp_log);
        idle(0);
        // Turning the switch on stores the log setting in the default preferences.
        activity.findViewById(R.id.switch_sftp_log).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("garnovan.sshserver.SftpLogEnable", false));

        SftpClient sftp = login("alice", "pw", null).createSftpClient();
        sftp.mkdir("/made");
        RecyclerView list = activity.findViewById(R.id.recycler_view_log);
        // The mkdir is expected to produce four log rows, which arrive later, so the list is
        // polled.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_blank).getVisibility());

        activity.findViewById(R.id.button_clear_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_blank).getVisibility());
    }
}
