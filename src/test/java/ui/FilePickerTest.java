/*
 * Robolectric tests that open the file picker from the user dialog and drive it as a user would.
 * The static helpers read the picker's list and toolbar, and back() presses back on the picker
 * dialog. The first test walks into folders and back out through the volume list until the picker
 * closes. It also checks that Done shows only while something is checked. The second test applies
 * each sort order and checks that the last one is kept when the picker is opened again.
 */
package ui;

import static org.junit.Assert.*;
import static xb.ViewIds.*;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.filepicker.SortDialog;
import net.garnovan.android.sshserver.tv.R;
import xb.FileBrowserAdapter;

/**
 * J13: the file picker as the user dialog opens it, for folders (access paths) and files (keys).
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest extends UsersTestBase {

    /**
     * Names are joined in adapter order, each preceded by a space, and trim drops the leading one,
     * so an empty list gives "".
     */
    static String names(View picker) {
        FileBrowserAdapter adapter = (FileBrowserAdapter) list(picker).getAdapter();
        String names = "";
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names += " " + adapter.getItem(i).getName();
        }
        return names.trim();
    }

    /**
     * The subtitle names the folder being shown; at the volume list it is empty, as the test
     * asserts after two backs.
     */
    static CharSequence subtitle(View picker) {
        return ((Toolbar) picker.findViewById(toolbar)).getSubtitle();
    }

    /**
     * Item visibility is read from the toolbar's own menu, so it reflects what the picker last
     * decided to show.
     */
    static boolean shown(View picker, int item) {
        return ((Toolbar) picker.findViewById(toolbar)).getMenu().findItem(item).isVisible();
    }

    /**
     * Back goes to the picker dialog itself, and idling lets the picker redraw before the next
     * assertion reads it.
     */
    void back() {
        picker().getDialog().onBackPressed();
        idle();
    }

    @Test
    public void foldersAreEnteredAndBackLeadsToTheVolumesThenCloses() throws Exception {
        file("Music/Rock/song.mp3", "x");
        file("notes.txt", "n");
        openUsers();
        newUser("Gil", "gil", "pw");
        View picker = pickIn(R.id.button_user_editing_add_access_path);
        // pickIn has already entered the storage, so the subtitle starts at the storage folder's
        // name.
        assertEquals(system.storage.getName(), subtitle(picker));
        // picking folders hides files
        assertEquals("Music", names(picker));
        // Tapping the row, not its checkbox, enters the folder.
        row(list(picker), nameText, "Music").performClick();
        idle();
        assertEquals("Music", subtitle(picker));
        assertEquals("Rock", names(picker));
        // Done stays hidden until at least one row is checked.
        assertFalse(shown(picker, menuDone));
        // The checkbox is clicked directly because a row tap would enter the folder instead of
        // selecting it.
        row(list(picker), nameText, "Rock").findViewById(checkBox).performClick();
        assertTrue(shown(picker, menuDone));
        // select all: from all to none and back
        menu(picker, toolbar, menuSelectAll);
        assertFalse(shown(picker, menuDone));
        menu(picker, toolbar, menuSelectAll);
        assertTrue(shown(picker, menuDone));

        // Back goes up one folder, from Music to the storage.
        back();
        assertEquals(system.storage.getName(), subtitle(picker));
        // a new folder starts with nothing selected
        assertFalse(shown(picker, menuDone));
        // A second back leaves the storage for the volume list, where the storage appears as a
        // row.
        back();
        assertEquals("", subtitle(picker));
        assertTrue(names(picker).contains(system.storage.getName()));
        // A third back at the volume list closes the picker, so picker() finds no fragment.
        back();
        assertNull(picker());

        // a picker that the system makes again has no one to hand its pick to, and closes
        pickIn(R.id.button_user_editing_add_access_path);
        controller.recreate();
        // recreate builds a new activity, so the field must be fetched again before picker() looks
        // it up.
        activity = controller.get();
        idle();
        assertNull(picker());
    }

    @Test
    public void sortOrdersApplyAndAreKept() throws Exception {
        // Dates are set so that a is oldest (now - 3000000 ms), c is in the middle (now - 1000000)
        // and b is newest; sizes are a=3, c=2 and b=1 byte.
        long now = System.currentTimeMillis();
        file("a.txt", "aaa").setLastModified(now - 3000000);
        file("b.txt", "b").setLastModified(now);
        file("c.txt", "cc").setLastModified(now - 1000000);
        new File(system.storage, "z").mkdir();
        openUsers();
        newUser("Hal", "hal", "pw");
        View picker = pickIn(R.id.button_user_editing_add_public_keys);
        // The default order is by name ascending, and folder z comes first in every order.
        assertEquals("z a.txt b.txt c.txt", names(picker));
        int[] orders = {sortNameDesc, sortDateAsc, sortDateDesc,
                sortSizeAsc, sortSizeDesc};
        // Worked example: date ascending is a, c, b, giving "z a.txt c.txt b.txt"; size ascending
        // is b(1), c(2), a(3), giving "z b.txt c.txt a.txt".
        String[] expected = {"z c.txt b.txt a.txt", "z a.txt c.txt b.txt", "z b.txt c.txt a.txt",
                "z b.txt c.txt a.txt", "z a.txt c.txt b.txt"};
        for (int i = 0; i < orders.length; i++) {
            menu(picker, toolbar, menuSort);
            // The sort dialog is shown on the activity's fragment manager under its class name as
            // the tag.
            SortDialog sort = (SortDialog) activity.getSupportFragmentManager().findFragmentByTag(SortDialog.class.getName());
            sort.getView().findViewById(orders[i]).performClick();
            idle();
            assertEquals(expected[i], names(picker));
        }
        // The last order applied, size descending, must survive closing and reopening the picker.
        picker().dismiss();
        idle();
        picker = pickIn(R.id.button_user_editing_add_public_keys);
        assertEquals("z a.txt c.txt b.txt", names(picker));
    }
}
