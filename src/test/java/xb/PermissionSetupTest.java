/*
 * Denies the all-files-access app op, then requests permissions through the activity and checks
 * that the setup dialog opens with two rows. It clicks the second row's button and expects the
 * all-files-access settings screen to start, then allows the op, resumes the dialog and expects it
 * to close after running the granted callback.
 */
package xb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import kotlin.Unit;

import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupDialog;

public class PermissionSetupTest extends AppTestCase {

    @Test
    public void setupAsksForMissingPermissionsAndClosesOnceTheRequiredOnesAreGranted() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Marking the op as errored makes all-files access count as missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // A one-element array lets the lambda record the call, since captured locals must be
        // effectively final.
        boolean[] granted = {false};
        activity.requestPermissions(() -> {
            granted[0] = true;
            return Unit.INSTANCE;
        }, optional -> Unit.INSTANCE);
        system.deliver();
        PermissionSetupDialog dialog = (PermissionSetupDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PermissionSetupDialog.class.getName());
        assertTrue(dialog.isAdded());
        RecyclerView rows = dialog.requireView().findViewById(ViewIds.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());

        dialog.requireView().findViewById(ViewIds.listButtonSecond).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Calling onResume by hand mimics the user returning from the settings screen.
        dialog.onResume();
        system.deliver();
        assertFalse(dialog.isAdded());
        assertTrue(granted[0]);
    }
}
