/*
 * Maps the picker's item padding and icon size dimension resources to constants.
 */
package xb;

import net.garnovan.android.sshserver.tv.R;

public final class DimenIds {
    public static final int itemPadding = R.dimen.picker_item_padding;

    public static final int iconSize = R.dimen.picker_icon_size;
}
