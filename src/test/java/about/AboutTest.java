/*
 * Robolectric tests that start MainActivity, move to the about screen through navigateTo and drive
 * it by clicking its rows by index: 0 shows the version, 1 the history, 2 feedback, 3 the store
 * page and 4 purchases. Fragments are found by their class-name tag and laid out at 1920 by 1080
 * so that their lists create rows. Started intents are read from the shadow activity, and the
 * shared BillingManager is fed store updates through its private listener. Purchases recorded in
 * the billing singleton outlive a test, so they are cleared after each one.
 */
package about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.billing.BillingManager;
import app.dialog.VersionHistoryDialog;
import app.filepicker.PurchaseDialogFragment;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.SystemServices;
import net.garnovan.android.sshserver.tv.R;
import ui.AboutFragment;
import xb.StringIds;
import xb.ViewIds;

/** The about screen (J22) and purchases (J21) as reached from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * One instance serves the whole test run, so its purchase list must be emptied in
     * forgetPurchases or a purchase would leak into later tests.
     */
    private final BillingManager billing = BillingManager.Companion.getInstance();
    private MainActivity activity;
    private SystemServices system;

    @Before
    public void openAbout() {
        system = new SystemServices(RuntimeEnvironment.getApplication(), "storage");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.deliver();
        activity.navigateTo(R.id.action_about);
        system.deliver();
    }

    @After
    public void forgetPurchases() {
        // Clears the live list in place; shutDown then ends the services that openAbout created
        // for this test.
        billing.getPurchasesLiveData().getValue().clear();
        system.shutDown();
    }

    @Test
    public void aboutShowsVersionAndHistoryNewestFirst() throws Exception {
        ViewGroup rows = laidOut(AboutFragment.class);
        assertEquals(5, rows.getChildCount());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                text(rows.getChildAt(0), R.id.about_subtitle));

        click(rows.getChildAt(1));
        // The row count must equal the array length, so every history entry has to fit in the
        // 1080-pixel layout.
        ViewGroup history = laidOut(VersionHistoryDialog.class).findViewById(R.id.recycler_view_version_history);
        String[] versions = activity.getResources().getStringArray(R.array.version_histories);
        assertEquals(versions.length, history.getChildCount());
        // Each entry is a title, a newline, then the text, and the array ends with the newest
        // entry, which the list shows first: an entry "1.2", newline, "Fixes" would give the title
        // 1.2 and the value Fixes.
        String newest = versions[versions.length - 1];
        assertEquals(newest.substring(0, newest.indexOf('\n')), text(history.getChildAt(0), R.id.spinner_item_title));
        assertEquals(newest.substring(newest.indexOf('\n') + 1), text(history.getChildAt(0), R.id.spinner_item_value));
        assertEquals("1.0", text(history.getChildAt(versions.length - 1), R.id.spinner_item_title));

        // Clicks each ImageButton in the toolbar, such as its navigation icon, and then expects
        // the dialog to be gone.
        ViewGroup toolbar = laidOut(VersionHistoryDialog.class).findViewById(R.id.fragment_dialog_save_profile_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
        assertNull(fragment(VersionHistoryDialog.class));
    }

    @Test
    public void feedbackMailsTheAuthorAndUpdateOpensTheStorePage() {
        ViewGroup rows = laidOut(AboutFragment.class);
        click(rows.getChildAt(2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Feedback goes out as a chooser wrapping a mailto intent that carries the address and the
        // subject from resources.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {activity.getString(R.string.feedback_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.about_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(rows.getChildAt(3));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.garnovan.android.sshserver.tv", store.getDataString());

        // A device without a store app: nothing opens and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric starts only intents that resolve, and nothing
        // handles the store link here.
        click(rows.getChildAt(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchasesWithoutStoreSayLoadingFailedAndNothingIsBought() throws Exception {
        click(laidOut(AboutFragment.class).getChildAt(4));
        View dialog = laidOut(PurchaseDialogFragment.class);
        TextView message = dialog.findViewById(ViewIds.emptyTextView);
        // The billing result arrives off the main thread, so this polls up to 100 times at 50 ms,
        // about 5 seconds, idling the main looper each time.
        for (int i = 0; i < 100 && !activity.getString(StringIds.loadFailed).equals(message.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(StringIds.loadFailed), message.getText().toString());
        assertEquals(0, ((ViewGroup) dialog.findViewById(ViewIds.contentLayout)).getChildCount());
        assertFalse(billing.hasAnyPurchase());
        for (String product : activity.getResources().getStringArray(R.array.purchase_products)) {
            assertFalse(product, billing.isProductPurchased(product));
        }
    }

    @Test
    public void onlyPurchasedStoreUpdatesCount() throws Exception {
        // Reflection gets the private listener the store client would call, so the test can push
        // results without a store.
        Field field = BillingManager.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) field.get(billing);

        // A purchased item under a non-OK response is ignored.
        store.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), Arrays.asList(purchase("support_small", "t1", 1)));
        assertFalse(billing.hasAnyPurchase());

        // State 1 counts and state 4, pending, does not, so only support_small becomes purchased.
        store.onPurchasesUpdated(result(BillingResponseCode.OK),
                Arrays.asList(purchase("support_small", "t1", 1), purchase("support_large", "t2", 4)));
        assertTrue(billing.isProductPurchased("support_small"));
        assertFalse(billing.isProductPurchased("support_large"));

        // The store now reports the same purchase as pending: it no longer counts.
        store.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("support_small", "t1", 4)));
        // hasAnyPurchase is false too, so the pending report replaces the earlier state of that
        // product instead of adding to it.
        assertFalse(billing.isProductPurchased("support_small"));
        assertFalse(billing.hasAnyPurchase());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as the store sends it; purchaseState 4 is pending. */
    private static Purchase purchase(String product, String token, int state) throws Exception {
        // Product and token go into the JSON unescaped; Purchase parses the string, which is why
        // this method declares Exception.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", "signature");
    }

    private Fragment fragment(Class<?> type) {
        return activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** The fragment's view, laid out on a TV screen so that its lists have rows. */
    private ViewGroup laidOut(Class<?> type) {
        // Throws a NullPointerException if no fragment has this tag, and requireView throws if the
        // fragment has no view yet.
        View view = fragment(type).requireView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
        return (ViewGroup) view;
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so the assertion proves the
        // row is wired; idling then runs posted work such as fragment transactions.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
