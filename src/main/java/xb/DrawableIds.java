/*
 * Gathers the file picker's drawable resource ids as int constants, so picker code refers to its
 * icons and backgrounds in one place.
 */
package xb;

import net.garnovan.android.sshserver.tv.R;

/**
 * Icons and backgrounds of the file picker.
 */
public final class DrawableIds {
    /**
     * Each constant holds its R.drawable id, so it changes along with the generated resources.
     */
    public static final int fileIcon = R.drawable.file_icon;
    public static final int folderIcon = R.drawable.folder_icon;
    public static final int icNavigationBack = R.drawable.ic_navigation_back;
    public static final int icSelectAll = R.drawable.ic_select_all;
    public static final int icSelectNone = R.drawable.ic_select_none;
    public static final int icSelectPartial = R.drawable.ic_select_partial;
    public static final int selectedBackground = R.drawable.selected_background;
    public static final int storageIcon = R.drawable.storage_icon;
}
