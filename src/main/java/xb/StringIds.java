package xb;

import net.garnovan.android.sshserver.tv.R;

/**
 * Texts of the file picker and the purchase dialog.
 */
public final class StringIds {
    /**
     * Aliases of generated string ids. A renamed string resource has to be renamed here as well.
     */
    public static final int defaultPickerTitle = R.string.default_picker_title;
    public static final int loadFailed = R.string.load_failed;
    public static final int loading = R.string.loading_message;
    public static final int noProducts = R.string.no_products;
    public static final int purchased = R.string.purchased;
}
