/*
 * Copies layout resource ids from the TV app's generated R class into int constants, so shared
 * code names each layout through this one class, and a renamed layout stops compilation here.
 */
package xb;

import net.garnovan.android.sshserver.tv.R;

/**
 * Layouts inflated by the shared adapters, bindings and dialogs.
 */
public final class LayoutIds {
    public static final int constraintRow = R.layout.constraint_row;
    public static final int fileBrowserItem = R.layout.file_browser_item;
    public static final int filePickerDialog = R.layout.file_picker_dialog;
    public static final int progressToolbar = R.layout.progress_toolbar;
    public static final int purchaseItem = R.layout.purchase_item;
    public static final int sortDialog = R.layout.sort_dialog;
    public static final int toolbarList = R.layout.toolbar_list;
}
