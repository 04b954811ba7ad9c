/*
 * Exposes the file picker menu resource identifier as a constant for the package.
 */
package xb;

import net.garnovan.android.sshserver.tv.R;

public final class ResourceIds {
  public static final int filePickerMenu = R.menu.menu_file_picker;
}
