/*
 * Lets the user choose one of six sort orders, coded 0 to 5: name, date and size, each ascending
 * and then descending. onCreateView wires all six buttons to this fragment and highlights the one
 * stored under the "SupportPref.Sort" preference. onClick writes the chosen code to that
 * preference and then informs the optional listener. Closing the dialog is left to that listener,
 * since onClick does not dismiss.
 */
package app.filepicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import logging.LogFactory;

import util.PreferenceHelper;

import org.apache.log4j.Logger;

import xb.DrawableIds;
import xb.LayoutIds;
import xb.ViewIds;

public class SortDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = SortDialog.class.getSimpleName();
    private Logger logger;

    /**
     * Set in onCreateView and later used by onClick for the preference write.
     */
    private Activity activity;

    /**
     * Set only through setListener and not saved with the fragment's state. A dialog rebuilt
     * without it still saves the preference on a click.
     */
    private OnSortOrderSelectedListener listener = null;

    public void setListener(OnSortOrderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = LogFactory.getLogger(TAG);
        logger.debug("onCreate");
        this.setStyle(DialogFragment.STYLE_NO_TITLE, this.getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        activity = getActivity();

        View v = inflater.inflate(LayoutIds.sortDialog, container, false);

        View buttonSortNameAZ = v.findViewById(ViewIds.sortNameAsc);
        buttonSortNameAZ.setOnClickListener(this);

        View buttonSortNameZA = v.findViewById(ViewIds.sortNameDesc);
        buttonSortNameZA.setOnClickListener(this);

        View buttonSortDateAsc = v.findViewById(ViewIds.sortDateAsc);
        buttonSortDateAsc.setOnClickListener(this);

        View buttonSortDateDesc = v.findViewById(ViewIds.sortDateDesc);
        buttonSortDateDesc.setOnClickListener(this);

        View buttonSortSizeAsc = v.findViewById(ViewIds.sortSizeAsc);
        buttonSortSizeAsc.setOnClickListener(this);

        View buttonSortSizeDesc = v.findViewById(ViewIds.sortSizeDesc);
        buttonSortSizeDesc.setOnClickListener(this);

        // Highlight the pref sorting
        int sort = PreferenceHelper.getInt(activity, "SupportPref.Sort", 0);
        // The codes match onClick's mapping. A stored value outside 0 to 5 leaves no button
        // highlighted.
        View selectedSort = null;
        switch (sort) {
            case 0:
                selectedSort = buttonSortNameAZ;
                break;
            case 1:
                selectedSort = buttonSortNameZA;
                break;
            case 2:
                selectedSort = buttonSortDateAsc;
                break;
            case 3:
                selectedSort = buttonSortDateDesc;
                break;
            case 4:
                selectedSort = buttonSortSizeAsc;
                break;
            case 5:
                selectedSort = buttonSortSizeDesc;
                break;
        }
        if (selectedSort != null)
            selectedSort.setBackgroundResource(DrawableIds.selectedBackground);

        return v;
    }

    @Override
    public void onClick(View view) {
        int sort;

        int id = view.getId();
        if (id == ViewIds.sortNameAsc) {
            sort = 0;
        } else if (id == ViewIds.sortNameDesc) {
            sort = 1;
        } else if (id == ViewIds.sortDateAsc) {
            sort = 2;
        } else if (id == ViewIds.sortDateDesc) {
            sort = 3;
        } else if (id == ViewIds.sortSizeAsc) {
            sort = 4;
        } else if (id == ViewIds.sortSizeDesc) {
            sort = 5;
        } else {
            // Any other view id falls back to code 0, name ascending.
            sort = 0;
        }

        // The preference is written before the listener runs, so it already holds the new code
        // when the listener is called.
        PreferenceHelper.putInt(activity, "SupportPref.Sort", sort);
        if (listener != null) listener.onSortOrderSelected(sort);
    }

    public interface OnSortOrderSelectedListener {
        void onSortOrderSelected(int sortOrder);
    }
}
