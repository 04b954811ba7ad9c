/*
 * Base for the picker's dialog fragments. onCreate caches the host activity (cast to Connection),
 * its PickerApplication, the child fragment manager and a logger named after the concrete
 * subclass, so subclasses can use them from onCreateView on. The dialog built in onCreateDialog
 * sends the system back key through canGoBack, which lets a subclass take the press before the
 * default close. Helpers show an optional empty-state panel with up to two buttons, build an OK
 * alert, and show toasts, where each new toast from this fragment replaces the one still showing.
 */
package app.filepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import logging.LogFactory;

import org.apache.log4j.Logger;

import xb.Connection;
import xb.PickerApplication;
import xb.ViewIds;

public class BaseDialogFragment extends DialogFragment {

    protected Connection activity;
    protected PickerApplication app;
    protected FragmentManager childFragmentManager;

    protected Logger logger;

    private Toast toast;
    private View emptyView;

    /**
     * Points back at this fragment so the anonymous Dialog in onCreateDialog can call canGoBack,
     * since inside that class "this" means the Dialog. It is assigned in onCreate.
     */
    protected BaseDialogFragment fragment;

    protected void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * A null argument is ignored and any earlier panel is kept. The new panel starts hidden, with
     * any click listener on it removed.
     */
    protected void setEmptyView(View emptyView) {
        if (emptyView != null) {
            this.emptyView = emptyView;
            this.emptyView.setVisibility(View.GONE);
            this.emptyView.setOnClickListener(null);
        }
    }

    /**
     * Does nothing until setEmptyView has supplied a view. A button text id of -1 hides that
     * button and leaves its listener as it was. For example, (msg, ok, l, -1, null) shows the
     * message and only the positive button. The message id is also kept as the view's tag.
     */
    protected void showEmptyState(final int textResID, int buttonPositiveTextResId, View.OnClickListener buttonPositiveOnClickListener, int buttonNegativeTextResId, View.OnClickListener buttonNegativeOnClickListener) {
        if (emptyView != null) {
            emptyView.setTag(textResID);

            TextView emptyText = emptyView.findViewById(ViewIds.emptyTextView);
            emptyText.setText(textResID);

            Button buttonPositive = emptyView.findViewById(ViewIds.emptyPositiveButton);
            boolean emptyButtonPositive = buttonPositiveTextResId != -1;
            if (emptyButtonPositive) {
                buttonPositive.setText(buttonPositiveTextResId);
                buttonPositive.setOnClickListener(buttonPositiveOnClickListener);
            }
            buttonPositive.setVisibility(emptyButtonPositive ? View.VISIBLE : View.GONE);

            Button buttonNegative = emptyView.findViewById(ViewIds.emptyNegativeButton);
            boolean emptyButtonNegative = buttonNegativeTextResId != -1;
            if (emptyButtonNegative) {
                buttonNegative.setText(buttonNegativeTextResId);
                buttonNegative.setOnClickListener(buttonNegativeOnClickListener);
            }
            buttonNegative.setVisibility(emptyButtonNegative ? View.VISIBLE : View.GONE);

            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Returns true when the back press has been handled by the fragment
    public boolean canGoBack() {
        // The default leaves the press unhandled, so the dialog's normal back handling runs and
        // closes it.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

        fragment = this;

        // Throws ClassCastException when the host is not a Connection. The alert and toast helpers
        // below depend on this field.
        activity = (Connection) getActivity();
        app = (PickerApplication) activity.getApplication();
        childFragmentManager = getChildFragmentManager();

        logger = LogFactory.getLogger(this.getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The default back handling, which closes the dialog, runs only when canGoBack
                // returns false.
                if (!fragment.canGoBack()) super.onBackPressed();
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.debug("onDestroyView");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets a subclass that falls through to this method report the item as
        // unhandled.
        return false;
    }

    public AlertDialog createAlertDialog(int title, int message, DialogInterface.OnClickListener listener) {
        return createAlertDialog(title, getString(message), listener);
    }

    /**
     * show() is called before returning, so the caller gets a dialog that is already visible. The
     * listener runs when OK is pressed.
     */
    public AlertDialog createAlertDialog(int title, String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    protected void showToast(int textResId) {
        showToast(activity.getString(textResId), Toast.LENGTH_SHORT);
    }

    protected void showToast(int textResId, int duration) {
        showToast(activity.getString(textResId), duration);
    }

    protected void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Cancelling the earlier toast means quick repeated calls show only the latest message instead
     * of queuing them.
     */
    protected void showToast(String text, int duration) {
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(activity, text, duration);
        toast.show();
    }
}
