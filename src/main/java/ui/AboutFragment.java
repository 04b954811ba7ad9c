/*
 * Builds the about screen as five Record rows shown by an AboutAdapter, with this fragment as the
 * adapter's click listener. onItemClick tells rows apart by comparing each row's code with the
 * icon ids used when the list was built, so a row's icon and its action must change together.
 * mActivity and mFragmentManager are inherited from BaseFragment and are used both to build the
 * list and to open dialogs.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.dialog.VersionHistoryDialog;
import app.filepicker.PurchaseDialogFragment;
import app.ui.adapter.AboutAdapter;

import decoration.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import listeners.ItemClickListener;

import net.garnovan.android.sshserver.tv.R;

import storage.Record;

/**
 * The about screen: app version, version history, feedback, update check and purchases. Each
 * row's code is its icon, which also tells the rows apart on click.
 */
public class AboutFragment extends BaseFragment implements ItemClickListener {

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Needs no arguments, so no bundle is set.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself, so the inflated view is cast and
        // returned directly.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_about, container, false);
        // Rows are added in display order. The version row's code matches no branch in
        // onItemClick, so tapping it does nothing.
        List<Record> items = new ArrayList<>();
        // The adapter shows the installed versionName on this row instead of its value.
        items.add(new Record(R.drawable.ic_android_black_36dp, getString(R.string.about_app_version), ""));
        items.add(new Record(R.drawable.ic_about_history, getString(R.string.about_version_history), getString(R.string.about_version_history_summary)));
        items.add(new Record(R.drawable.ic_about_feedback, getString(R.string.send_feedback), getString(R.string.feedback_email)));
        items.add(new Record(R.drawable.ic_about_update, getString(R.string.about_check_for_updates), getString(R.string.about_check_for_updates_summary)));
        items.add(new Record(R.drawable.ic_about_purchases, getString(R.string.about_purchases), getString(R.string.about_purchases_summary)));
        // One vertical list with a divider drawn between rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity));
        // Passing this as the listener routes every row click back to onItemClick.
        recyclerView.setAdapter(new AboutAdapter(mActivity, items, this));
        return recyclerView;
    }

    @Override
    public void onItemClick(int position, Record item) {
        // Codes are int resource ids compared with ==. position is ignored, so reordering the rows
        // does not change which action a row triggers.
        if (item.code == R.drawable.ic_about_history) {
            new VersionHistoryDialog().show(mFragmentManager, VersionHistoryDialog.class.getName());
        } else if (item.code == R.drawable.ic_about_feedback) {
            mActivity.sendFeedbackEmail(getString(R.string.about_feedback_subject));
        } else if (item.code == R.drawable.ic_about_update) {
            mActivity.checkForUpdates();
        } else if (item.code == R.drawable.ic_about_purchases) {
            // Opens the purchase dialog titled like the row, listing the products in
            // R.array.purchase_products. The callback only returns Unit.INSTANCE, so purchase
            // events are not acted on here.
            PurchaseDialogFragment.newInstance(getString(R.string.about_purchases), R.array.purchase_products,
                    null, false, null, event -> Unit.INSTANCE)
                    .show(mFragmentManager, PurchaseDialogFragment.class.getName());
        }
    }
}
