/*
 * Shared helpers for the user screen tests, acting on the activity and server that AppTestCase
 * boots. Most helpers perform a click, menu action or text entry and then idle the main looper.
 * The ones that save or start the server also deliver pending work, so the next assertion sees the
 * result. Lookups find the top fragment, the user editor and the file picker nested in it by their
 * tags or container. They return null once a dialog has closed, and tests rely on that. pickIn
 * needs an open editor, and picker() only exists after pickIn.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import app.dialog.UserEditFragment;
import app.filepicker.FilePickerDialog;
import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.sshserver.tv.R;
import xb.ViewIds;

/**
 * Helpers that walk the user screens and the file picker of the app that AppTestCase boots.
 */
public abstract class UsersTestBase extends AppTestCase {

    /**
     * Runs before each test, ahead of any picker being opened.
     */
    @Before
    public void pickerRunsAtOnce() {
        // the picker lists folders in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs every task queued on the main looper, so UI changes made by clicks are visible to the
     * next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, even when the item is not on
     * screen.
     */
    static void menu(View parent, int toolbar, int item) {
        ((Toolbar) parent.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Only rows currently attached to the RecyclerView are searched; a missing label fails the
     * test with an AssertionError that names it.
     */
    static View row(RecyclerView list, int id, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * The fragment now shown in the activity's main container.
     */
    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    RecyclerView users() {
        return top().getView().findViewById(R.id.usrmgr_list_users);
    }

    View userRow(String username) {
        return row(users(), R.id.text_view_user_management_username, username);
    }

    /**
     * Looked up by its class name as the tag; null while no user dialog is open.
     */
    UserEditFragment editor() {
        return (UserEditFragment) activity.getSupportFragmentManager().findFragmentByTag(UserEditFragment.class.getName());
    }

    void openUsers() {
        activity.navigateTo(R.id.action_user_management);
        idle();
    }

    /**
     * Opens a blank editor from the add button and fills the three fields without saving; the
     * returned view is for further typing.
     */
    View newUser(String name, String username, String password) {
        top().getView().findViewById(R.id.usrmgr_fab_add).performClick();
        idle();
        View v = editor().getView();
        type(v, R.id.edit_text_user_editing_full_name, name);
        type(v, R.id.edit_text_user_editing_username, username);
        type(v, R.id.edit_text_user_editing_password, password);
        return v;
    }

    void save() {
        // Saving is the editor toolbar's done action; delivering afterwards lets the saved user
        // reach the database and the server.
        menu(editor().getView(), R.id.toolbar_user_editing, R.id.action_done);
        system.deliver();
    }

    /** Presses a user dialog button that opens the file picker, and enters the storage. */
    View pickIn(int button) {
        // Idling lets the picker dialog open before it is looked up.
        editor().getView().findViewById(button).performClick();
        idle();
        View picker = picker().getView();
        // the root lists the volumes, each under its path
        row(list(picker), ViewIds.pathText, system.storage.getPath()).performClick();
        idle();
        return picker;
    }

    FilePickerDialog picker() {
        // The picker is a child fragment of the editor, so it is gone once the editor closes.
        return (FilePickerDialog) editor().getChildFragmentManager().findFragmentByTag(FilePickerDialog.class.getName());
    }

    static RecyclerView list(View picker) {
        return picker.findViewById(ViewIds.recyclerView);
    }

    File file(String name, String content) throws Exception {
        // Missing parent folders are created, and the written file is returned so callers can set
        // its date.
        File file = new File(system.storage, name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content.getBytes()).toFile();
    }

    void startServer() {
        // After pending work is delivered, the server must report running or the test fails here.
        activity.startServer();
        system.deliver();
        assertTrue(system.ssh.get().isServerRunning());
    }
}
