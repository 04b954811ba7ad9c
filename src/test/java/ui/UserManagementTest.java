/*
 * Robolectric tests for the user list reached from Home and for the user dialog, checked against a
 * running server where logins matter. The tests build screens through the UsersTestBase helpers
 * and read stored profiles back from the UserDatabase singleton. They cover adding, editing,
 * deactivating and deleting users, input warnings, access paths from the app picker and from a
 * document tree picker, and public key files. Reordering and the restart prompt after a change to
 * a connected user are covered as well.
 */
package ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static xb.ViewIds.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.ClientSession;
import org.apache.sshd.common.util.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.TreeMap;

import app.sshserver.UserDatabase;
import app.ui.adapter.UserAdapter;
import net.garnovan.android.sshserver.tv.R;
import storage.ConnectionProfile;
import storage.StorageItem;
import util.PreferenceHelper;

/**
 * J12: the user list reached from Home, the user dialog, and what the running server makes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagementTest extends UsersTestBase {

    /**
     * The switch sits on the user's list row; delivering afterwards lets the change reach the
     * server before any login.
     */
    void setActive(String username, boolean active) {
        ((CompoundButton) userRow(username).findViewById(R.id.switch_user_manager)).setChecked(active);
        system.deliver();
    }

    /**
     * Idling after the click lets dialogs or fragments opened by it appear before the caller looks
     * for them.
     */
    void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /**
     * The message is read from the latest dialog's window.
     */
    String message() {
        return text(dialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void homeWithoutActiveUserOpensUserList() {
        // The positive button of the no-user dialog opens the user list.
        click(activity.getWindow().getDecorView(), R.id.btn_service_power);
        clickDialog(BUTTON_POSITIVE);
        assertTrue(top() instanceof UserManagementFragment);
        // Only the built-in user "ssh" exists at first.
        assertEquals(1, users().getAdapter().getItemCount());
        // the built-in user can be neither deleted nor given a password
        assertEquals(View.GONE, userRow("ssh").findViewById(R.id.button_user_management_delete).getVisibility());
        assertEquals(View.GONE, userRow("ssh").findViewById(R.id.group_user_management_password).getVisibility());
    }

    @Test
    public void addEditDeactivateAndDeleteReachTheServer() throws Exception {
        // The server runs before any user exists, so each later login shows what a save or toggle
        // changed live.
        startServer();
        openUsers();
        newUser("Alice", "alice", "secret");
        save();
        assertEquals(2, users().getAdapter().getItemCount());
        assertNotNull(login("alice", "secret", null));

        click(userRow("alice"), R.id.button_user_management_edit);
        // An existing user's username cannot be changed in the editor.
        assertFalse(editor().getView().findViewById(R.id.edit_text_user_editing_username).isEnabled());
        type(editor().getView(), R.id.edit_text_user_editing_password, "changed");
        save();
        // After the edit, the old password is refused and only the new one works.
        assertNull(login("alice", "secret", null));
        assertNotNull(login("alice", "changed", null));

        setActive("alice", false);
        assertNull(login("alice", "changed", null));
        setActive("alice", true);
        assertNotNull(login("alice", "changed", null));

        click(userRow("alice"), R.id.button_user_management_delete);
        // Cancelling keeps the user, so the same row can be deleted again right after.
        clickDialog(BUTTON_NEGATIVE);
        click(userRow("alice"), R.id.button_user_management_delete);
        clickDialog(BUTTON_POSITIVE);
        // Deleted users disappear from the database, from the list and from the server's logins.
        system.deliver();
        assertNull(UserDatabase.getInstance().findUser("alice"));
        assertEquals(1, users().getAdapter().getItemCount());
        assertNull(login("alice", "changed", null));
    }

    @Test
    public void invalidInputKeepsTheDialogOpen() {
        openUsers();
        // The editor stays open through every invalid case, so the same view is reused for each
        // row.
        View v = newUser("", "bob", "pw");
        Object[][] cases = {
                // full name, username, password, email (null: notification off), warning
                {"", "bob", "pw", null, R.string.useredit_warn_name_empty},
                {"Bob", " ", "pw", null, R.string.useredit_warn_username_empty},
                {"Bob", "bo b", "pw", null, R.string.useredit_warn_username_incorrect},
                {"Bob", "ssh", "pw", null, R.string.useredit_warn_username_existed},
                {"Bob", "bob", "", null, R.string.useredit_warn_password_empty},
                {"Bob", "bob", "p w", null, R.string.useredit_warn_password_incorrect},
                {"Bob", "bob", "pw", "bob@", R.string.useredit_warn_email_incorrect},
                {"Bob", "bob", "pw", "bob@example.org", null}};
        for (Object[] c : cases) {
            type(v, R.id.edit_text_user_editing_full_name, (String) c[0]);
            type(v, R.id.edit_text_user_editing_username, (String) c[1]);
            type(v, R.id.edit_text_user_editing_password, (String) c[2]);
            ((CheckBox) v.findViewById(R.id.checkbox_user_editing_notification)).setChecked(c[3] != null);
            type(v, R.id.edit_text_user_editing_email, c[3] == null ? "" : (String) c[3]);
            save();
            if (c[4] != null) {
                assertEquals(activity.getString((Integer) c[4]), text(v, R.id.text_view_user_editing_warning));
            }
            // The editor exists exactly when a warning is expected: invalid input keeps it open,
            // valid input closes it.
            assertEquals(c[4] != null, editor() != null);
        }
        ConnectionProfile bob = UserDatabase.getInstance().findUser("bob");
        assertEquals("bob@example.org", bob.getEmail());
        assertTrue(bob.isNotificationEnabled() && bob.isActive());
    }

    @Test
    public void accessPathsFromFolderPickerAndAppFolders() throws Exception {
        // Two top-level folders plus a second folder named Music under x, whose name will clash.
        file("Music/a.mp3", "a");
        file("Movies/b.mkv", "b");
        file("x/Music/c.mp3", "c");
        openUsers();
        newUser("Carol", "carol", "pw");
        View picker = pickIn(R.id.button_user_editing_add_access_path);
        // Checking both rows and pressing Done adds Music and Movies as access paths.
        for (String folder : new String[]{"Music", "Movies"}) {
            row(list(picker), nameText, folder).findViewById(checkBox).performClick();
        }
        menu(picker, toolbar, menuDone);
        picker = pickIn(R.id.button_user_editing_add_access_path);
        // Inside x, select all checks its only child, Music.
        row(list(picker), nameText, "x").performClick();
        idle();
        menu(picker, toolbar, menuSelectAll);
        menu(picker, toolbar, menuDone);
        // no document tree picker here: the app's own folder picker stands in
        assertEquals(activity.getString(R.string.msg_saf_not_supported), ShadowToast.getTextOfLatestToast());
        // This button adds the app's external files folder as an access path.
        click(editor().getView(), R.id.image_button_add_access_path_app_dir);
        ViewGroup paths = editor().getView().findViewById(R.id.group_user_editing_access_paths_wrapper);
        // a second folder of the same name gets a numbered alias
        assertEquals("Alias: Music-1", text(paths.getChildAt(2), R.id.item_access_path_alias_value));

        // Each try holds an alias and the expected error, or null when the alias should be
        // accepted: "x/y" is refused as invalid, "Music" as a duplicate, and "Hits" is taken.
        Object[][] tries = {{"x/y", R.string.msg_err_invalid_alias},
                {"Music", R.string.msg_err_alias_has_duplicated_name}, {"Hits", null}};
        for (Object[] t : tries) {
            click(paths.getChildAt(2), R.id.item_access_path_alias);
            ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText((String) t[0]);
            clickDialog(BUTTON_POSITIVE);
            if (t[1] != null) {
                assertEquals(activity.getString((Integer) t[1]), message());
                // confirming the error opens the alias editor again
                clickDialog(BUTTON_POSITIVE);
                // The reopened editor is dismissed, so the next try opens it afresh from the card.
                dialog().dismiss();
            }
        }
        // sorted by alias
        assertEquals(system.storage + "/x/Music", text(paths.getChildAt(0), R.id.item_access_path_path));
        // Renamed to Hits, x/Music now sorts first and is removed; the remaining cards shift up,
        // so index 1 is then Music.
        click(paths.getChildAt(0), R.id.item_access_path_delete);
        ((CompoundButton) paths.getChildAt(1).findViewById(R.id.item_access_path_writable)).setChecked(false);
        save();

        // A TreeMap keyed by volume makes the expected string independent of the stored order.
        TreeMap<String, String> stored = new TreeMap<>();
        for (StorageItem root : UserDatabase.getInstance().findUser("carol").getRoots()) {
            stored.put(root.getVolume(), root.getPath() + " " + root.isWritable());
        }
        File appDir = activity.getExternalFilesDir(null);
        // Movies and the app folder stay writable, Music is read-only and x/Music is gone.
        assertEquals("{Movies=" + system.storage + "/Movies true, Music=" + system.storage + "/Music false, "
                + appDir.getName() + "=" + appDir + " true}", stored.toString());
        ViewGroup cards = userRow("carol").findViewById(R.id.group_user_management_access_path_wrapper);
        // The list row shows one card for each of the three stored roots.
        assertEquals(3, cards.getChildCount());
    }

    @Test
    public void accessPathFromDocumentTreePicker() throws Exception {
        file("Music/a.mp3", "a");
        // a device with a document tree picker
        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new android.content.pm.ActivityInfo();
        documents.activityInfo.packageName = documents.activityInfo.name = "documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), documents);
        openUsers();
        newUser("Fay", "fay", "pw");
        // The tree URI for primary:Music; the assertions below expect it to map to the storage's
        // Music folder.
        Uri music = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
        // The same tree is picked twice, and the second pick is refused as a duplicate path.
        for (int i = 0; i < 2; i++) {
            click(editor().getView(), R.id.button_user_editing_add_access_path);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
            // The picked tree is fed back to the activity as a RESULT_OK result.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(music));
            idle();
        }
        assertEquals(activity.getString(R.string.msg_err_access_path_has_duplicated_name, system.storage + "/Music"), message());
        save();
        StorageItem root = UserDatabase.getInstance().findUser("fay").getRoots().get(0);
        assertEquals("Music " + system.storage + "/Music true", root.getVolume() + " " + root.getPath() + " " + root.isWritable());
        // The tree URI is stored under the root's document id, so it can be looked up again later.
        assertEquals(music, PreferenceHelper.getTreeUri(activity, root.getDocumentId()));
    }

    @Test
    public void publicKeyFilesLetTheUserIn() throws Exception {
        // A fresh RSA key is written out as an OpenSSH public key line: type, Base64 key blob and
        // the comment me@tv.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Buffer blob = new Buffer();
        blob.putRawPublicKey(key.getPublic());
        file("id_rsa.pub", "ssh-rsa " + Base64.getEncoder().encodeToString(blob.getCompactData()) + " me@tv\n");
        // An ssh-ed25519 key file, whose type the app is expected to refuse.
        file("id_ed25519.pub", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5 me@tv\n");
        startServer();
        openUsers();
        newUser("Erin", "erin", "pw");
        File keys = activity.getFilesDir();
        // Picked key files are copied into the app's files folder, so the file count shows when a
        // copy is made or dropped.
        int before = keys.list().length;

        // with nothing selected, a tap picks the file at once; closing unsaved drops its copy
        View picker = pickIn(R.id.button_user_editing_add_public_keys);
        row(list(picker), nameText, "id_rsa.pub").performClick();
        idle();
        assertEquals(before + 1, keys.list().length);
        editor().dismiss();
        idle();
        assertEquals(before, keys.list().length);

        // Dismissing the editor closed it, so a new user dialog is opened.
        newUser("Erin", "erin", "pw");
        picker = pickIn(R.id.button_user_editing_add_public_keys);
        row(list(picker), nameText, "id_rsa.pub").findViewById(checkBox).performClick();
        // with a selection, a tap on a file adds it instead of picking it
        row(list(picker), nameText, "id_ed25519.pub").performClick();
        menu(picker, toolbar, menuDone);
        // The ed25519 key is refused with a message naming its type, and only the RSA key is
        // shown, with its comment.
        assertEquals(activity.getString(R.string.msg_error_public_key_not_supported_yet, "ssh-ed25519"), message());
        ViewGroup shown = editor().getView().findViewById(R.id.group_user_editing_public_keys_wrapper);
        assertEquals(1, shown.getChildCount());
        assertEquals("me@tv", text(shown.getChildAt(0), R.id.item_user_public_key_comment));
        save();
        // Login succeeds with the stored key and fails with any other RSA key.
        assertNotNull(login("erin", null, key));
        assertNull(login("erin", null, KeyPairGenerator.getInstance("RSA").generateKeyPair()));
    }

    @Test
    public void reorderSwapsPortsButNeverMovesTheBuiltInUser() {
        openUsers();
        newUser("Bob", "bob", "pw");
        save();
        newUser("Carol", "carol", "pw");
        save();
        UserAdapter adapter = (UserAdapter) users().getAdapter();
        // Moving 1 to 2 swaps bob and carol; moving 0 to 1 tries to move the built-in user and
        // leaves it in place. The result is ssh0 carol1 bob2, with each order value matching its
        // position.
        adapter.onItemMove(1, 2);
        adapter.onItemMove(0, 1);
        StringBuilder order = new StringBuilder();
        for (ConnectionProfile user : UserDatabase.getInstance().getUsers()) {
            order.append(user.getUsername()).append(user.getOrder());
        }
        assertEquals("ssh0carol1bob2", order.toString());
        // a swipe on the built-in user asks nothing
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // The built-in user gets no delete confirmation, so the latest dialog stays the same
        // object.
        adapter.requestDelete(0);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void restartPromptOnlyWhenAConnectedUserChanges() throws Exception {
        startServer();
        openUsers();
        newUser("Alice", "alice", "pw");
        save();
        // A change to a user with no session asks for no restart.
        setActive("alice", false);
        assertNull(snackbar());
        setActive("alice", true);
        ClientSession session = login("alice", "pw", null);
        // The server is polled every 50 ms, up to 200 times (about 10 s), until it reports alice's
        // session.
        for (int i = 0; i < 200 && !system.ssh.get().hasActiveSessions("alice"); i++) {
            Thread.sleep(50);
        }
        // a new password leaves the session as it is
        click(userRow("alice"), R.id.button_user_management_edit);
        type(editor().getView(), R.id.edit_text_user_editing_password, "pw2");
        save();
        // A password change alone shows no restart prompt.
        assertNull(snackbar());
        click(userRow("alice"), R.id.button_user_management_edit);
        ((CompoundButton) editor().getView().findViewById(R.id.switch_user_editing_hidden_files)).setChecked(true);
        save();
        assertEquals(activity.getString(R.string.msg_restart_server_for_changes), snackbar());

        // Restart: the server stops, dropping the client, and starts again
        click(top().getView(), com.google.android.material.R.id.snackbar_action);
        // The loop waits up to about 10 s for the old session to close, delivering pending work
        // each round; the extra 1500 ms lets the server start again before the new login.
        for (int i = 0; i < 200 && !session.isClosed(); i++) {
            Thread.sleep(50);
            system.deliver();
        }
        Thread.sleep(1500);
        system.deliver();
        assertTrue(session.isClosed());
        // The restarted server accepts the password saved before the restart.
        assertNotNull(login("alice", "pw2", null));
    }

    String snackbar() {
        // There is no snackbar text view when no snackbar is showing, and null is returned then.
        TextView text = top().getView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
