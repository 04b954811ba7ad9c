/*
 * Checks the state right after boot: the built-in user exists but is inactive, and the host key
 * files and the preference naming the chosen key are written. It also checks that Home shows the
 * server stopped with the default port, idle timeout and button label. AppTestCase supplies the
 * booted app and activity.
 */
package net.garnovan.android.sshserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import java.io.File;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.tv.R;
import storage.ConnectionProfile;

public class LaunchTest extends AppTestCase {

    @Test
    public void startShowsHomeWithDefaultsAndAnInactiveDefaultUser() {
        ConnectionProfile ssh = UserDatabase.getInstance().findUser("ssh");
        assertFalse(ssh.isActive());
        // Each key file must exist and be non-empty after startup; the file name is used as the
        // assertion message, so a failure names the missing file.
        for (String key : new String[]{"sshdserver_ca_cert.pub", "ecdsa256_key.pem", "ecdsa384_key_fix.pem"}) {
            assertTrue(key, new File(app.getFilesDir(), key).length() > 0);
        }
        assertEquals("ecdsa256_key.pem", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("garnovan.sshserver.HostKeyFilename", null));

        assertEquals(app.getString(R.string.service_not_running), text(R.id.tv_service_status));
        // The Home fields are read as shown text, so a default is checked as the user sees it.
        assertEquals("2222", text(R.id.edt_port));
        assertEquals("300", text(R.id.edt_idle_timeout));
        assertEquals(app.getString(R.string.start_server), text(R.id.btn_service_power));
    }

    /**
     * Reads a view's text from the activity's current layout as a plain String, so it can be
     * compared with assertEquals.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
