/*
 * Drives MainActivity in Robolectric into the storage browser and checks what its two lists show:
 * the folder or volume list and the navigation row above it. Each test makes a storage folder
 * holding c, A and b/inner, opens a new screen with open(), acts through click, back, refresh and
 * grant, and reads the screen back with titles(). Every helper idles the main looper after acting,
 * so fragment transactions and posted work finish before the next assertion. Extra volumes are
 * added to the shadow StorageManager, and the grant tests answer the system folder picker with
 * tree URIs under the external storage documents authority, where a fake provider can be
 * installed.
 */
package net.garnovan.android.sshserver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.dialog.ActionDialog;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.SystemServices;
import net.garnovan.android.sshserver.tv.R;

/**
 * The storage browser (J19) as opened from MainActivity's menu: volumes, folders, back, refresh and
 * the grant of a volume's root.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    /**
     * The fake Documents provider is registered under this authority, and the tree URIs handed
     * back from the folder picker are built with it.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Made fresh in setUp and ended in tearDown; its storage folder is what the browser lists
     * under Internal storage.
     */
    private SystemServices system;
    /**
     * Replaced by every open(), so the helpers always act on the most recently built screen.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        system = new SystemServices(RuntimeEnvironment.getApplication(), "browser-storage");
        // Folders are made out of order and in mixed case, so the expected listing A, b, c checks
        // a case-insensitive sort.
        for (String dir : new String[]{"c", "A", "b/inner"}) new File(system.storage, dir).mkdirs();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so every SystemServices made in setUp is shut
        // down.
        system.shutDown();
    }

    @Test
    public void foldersOpenAndBackGoesUp() throws Exception {
        // A plain file next to the folders; it never appears in the lists below, so the browser
        // lists folders only.
        new File(system.storage, "a.txt").createNewFile();
        open();
        assertEquals(List.of("Internal storage"), titles(list()));
        click(list(), 0);
        assertEquals(List.of("A", "b", "c"), titles(list()));
        click(list(), 1);
        assertEquals(List.of("inner"), titles(list()));
        // The navigation row has one entry per level: a null first entry for the volume list (its
        // icon, not a title), then the volume, then each opened folder.
        assertEquals(Arrays.asList(null, "Internal storage", "b"), titles(nav()));
        // Each back press goes up one level, from b to the volume root and then to the volume
        // list.
        back();
        assertEquals(List.of("A", "b", "c"), titles(list()));
        back();
        assertEquals(List.of("Internal storage"), titles(list()));
        click(list(), 0);
        click(list(), 1);
        // A navigation entry jumps straight to its level: entry 1 is the volume root and entry 0
        // is the volume list.
        click(nav(), 1);
        assertEquals(List.of("A", "b", "c"), titles(list()));
        click(nav(), 0);
        assertEquals(List.of("Internal storage"), titles(list()));
        // A back press at the volume list pops the browser off the back stack and shows the home
        // layout again.
        back();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(activity.findViewById(R.id.home_layout));
    }

    @Test
    public void refreshReadsVolumesAndFolderAgain() throws Exception {
        open();
        click(list(), 0);
        // Made while the volume is open; leaving and reopening still shows only A, b, c, so the
        // listing is read again only on refresh.
        new File(system.storage, "d").mkdirs();
        back();
        click(list(), 0);
        assertEquals(List.of("A", "b", "c"), titles(list()));
        refresh();
        assertEquals(List.of("A", "b", "c", "d"), titles(list()));
        back();
        // A primary, unmounted volume whose folder is never created; after refresh the volume list
        // holds only Card.
        addVolume(true, Environment.MEDIA_UNMOUNTED, new File(system.storage, "card"), "Card");
        refresh();
        assertEquals(List.of("Card"), titles(list()));
        // A volume without a folder and without a grant to ask for cannot be opened.
        click(list(), 0);
        // The refusal arrives as a platform dialog read by dialogMessage(), and the browser stays
        // on the volume list.
        assertEquals(activity.getString(R.string.msg_error_invalid_volume), dialogMessage());
        assertEquals(List.of("Card"), titles(list()));
    }

    @Test
    public void grantToVolumeRootOpensItsTree() {
        // Queries on tree URIs under AUTHORITY now reach Documents, which returns the same three
        // rows for any folder.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        // A mounted volume that is not primary, so opening it shows the ActionDialog that asks for
        // a grant of its root.
        addVolume(false, Environment.MEDIA_MOUNTED, system.storage, "USB");
        open();
        // The document id "primary:" is the volume's root; the next test shows that a tree of a
        // subfolder such as "primary:A" is refused.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:");
        click(list(), 0);
        TextView text = dialog().requireView().findViewById(R.id.text_view_desc_volume);
        // The dialog's description names the volume the user has to pick.
        assertTrue(text.getText().toString(), text.getText().toString().contains("USB"));
        grant(Activity.RESULT_OK, tree);
        // On an accepted root the dialog closes, the permission is persisted with the
        // ContentResolver and the tree is also saved in Pref.Uris.
        assertNull(dialog());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(Set.of(tree.toString()), PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet("Pref.Uris", null));
        // The provider returns zeta, f.txt and Alpha; the browser drops the file and sorts the
        // rest to Alpha, zeta.
        assertEquals(List.of("Alpha", "zeta"), titles(list()));
        click(list(), 0);
        // Documents.last holds the URI of the latest query; opening Alpha queried the children of
        // "primary:Alpha/", the id the provider built from parent plus name plus a slash.
        assertEquals(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Alpha/"), Documents.last);
        assertEquals(Arrays.asList(null, "USB", "Alpha"), titles(nav()));
        back();
        assertEquals(List.of("Alpha", "zeta"), titles(list()));
        // A new screen takes up the saved grant.
        open();
        click(list(), 0);
        // No dialog on the new screen, because the grant saved by the first screen is found again.
        assertNull(dialog());
        assertEquals(List.of("Alpha", "zeta"), titles(list()));
    }

    @Test
    public void grantOfAnotherFolderOrNoneIsRefused() {
        addVolume(false, Environment.MEDIA_MOUNTED, system.storage, "USB");
        open();
        // grant() opens the volume itself here, since no dialog is showing yet.
        grant(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:A"));
        assertEquals(activity.getString(R.string.msg_error_invalid_root_path), dialogMessage());
        // Cancelling shows a toast and leaves the dialog open, and neither refused answer stores a
        // preference or a persisted permission.
        grant(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.msg_please_select_root_path), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog());
        assertEquals(List.of("USB"), titles(list()));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("Pref.Uris", null));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    /**
     * Opens the volume at the top, presses the grant button of the dialog that asks for its root
     * and answers the system's folder picker.
     */
    private void grant(int resultCode, Uri selected) {
        // Only opens the volume when no dialog is showing, so a second call reuses the dialog left
        // open by a refused first answer.
        if (dialog() == null) click(list(), 0);
        dialog().requireView().findViewById(R.id.button_request_permission).performClick();
        idle();
        // The shadow records the intent started for a result, and it must be the system's tree
        // picker.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Hands the picker's answer back to the component that asked for it, as if the user had
        // chosen the folder; with RESULT_CANCELED the data is null.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(selected));
        idle();
    }

    private ActionDialog dialog() {
        // The dialog is a child fragment of whatever fragment sits in fragment_container, tagged
        // with its class name; null means it is not showing.
        Fragment browser = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (ActionDialog) browser.getChildFragmentManager().findFragmentByTag(ActionDialog.class.getName());
    }

    private static String dialogMessage() {
        // ShadowDialog keeps the most recently shown dialog; its text is in android.R.id.message,
        // the message view of a platform alert dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void addVolume(boolean primary, String state, File path, String name) {
        // The name is used as both the volume's id and its description, and the description is the
        // title the browser shows; every added volume gets the same filesystem UUID.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(name, path, name, Process.myUserHandle(), state)
                        .setIsPrimary(primary).setFsUuid("1A2B-3C4D").build());
    }

    private void refresh() throws Exception {
        // SwipeRefreshLayout has no public call that fires its listener, so the private mListener
        // field is read by reflection and called as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh))).onRefresh();
        idle();
    }

    /**
     * A document tree with the folders "zeta" and "Alpha" and a file in every folder.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static so the test can read it without the provider instance; it holds the URI of the
         * most recent query.
         */
        static Uri last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            last = uri;
            // For the child-documents URI of the tree root this is "primary:", so the rows get the
            // ids "primary:zeta/", "primary:f.txt/" and "primary:Alpha/".
            String parent = DocumentsContract.getDocumentId(uri);
            // The cursor has only the columns the caller asked for; MatrixCursor's add by column
            // name skips columns that are not in the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The same three names come back for every parent, so any opened folder lists Alpha
            // and zeta again.
            for (String name : new String[]{"zeta", "f.txt", "Alpha"}) {
                // A name holding a dot is given a text MIME type and so counts as a file; the
                // others are directories.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + name + "/").add(Document.COLUMN_DISPLAY_NAME, name)
                        .add(Document.COLUMN_MIME_TYPE, name.contains(".") ? "text/plain" : Document.MIME_TYPE_DIR);
            }
            return cursor;
        }

        /**
         * The remaining methods are stubs that ContentProvider requires; only query is used.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible before anything is
        // clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.deliver();
        // The browser is reached the same way as from the main menu, and idle() lets the fragment
        // transaction finish.
        activity.navigateTo(R.id.action_storage_browser);
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private RecyclerView nav() {
        return activity.findViewById(R.id.recycler_view_nav);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private static void click(RecyclerView view, int position) {
        // Forces a layout first, since without one the RecyclerView has no child rows and
        // getChildAt would return null.
        titles(view);
        View row = view.getChildAt(position);
        View button = row.findViewById(R.id.button);
        (button == null ? row : button.getVisibility() == View.VISIBLE ? button : row.findViewById(R.id.image_button)).performClick();
        idle();
    }

    /**
     * The rows' titles after a layout; null for the volume list's icon in the navigation.
     */
    private static List<String> titles(RecyclerView view) {
        // Idling first lets pending adapter updates reach the view before it is laid out.
        idle();
        // Robolectric does not lay views out on its own; an exact 1000 by 2000 pass attaches the
        // rows, and only attached rows are counted below.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView title = view.getChildAt(i).findViewById(R.id.text_view_title);
            // Navigation rows carry their title on the button when they have no title view.
            if (title == null) title = view.getChildAt(i).findViewById(R.id.button);
            // A hidden title is recorded as null, which is how the volume list's icon entry shows
            // up in the navigation row.
            titles.add(title.getVisibility() == View.VISIBLE ? title.getText().toString() : null);
        }
        return titles;
    }
}
