/*
 * Applies the no-title style with the current theme at creation, for the dialogs that extend this
 * class.
 */
package app.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

class BaseDialogFragment extends app.filepicker.BaseDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                getTheme());
    }
}
