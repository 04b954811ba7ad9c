/*
 * Wraps the dialog_fragment_volume_permission layout, exposing a request button, a guide image, a
 * description text and a toolbar inside a LinearLayout root. Only the three-argument inflate is
 * provided, so callers always choose the parent and whether to attach. bind checks the four
 * children in order and throws a NullPointerException naming the first id that is absent;
 * otherwise it returns a holder whose fields are all non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import net.garnovan.android.sshserver.tv.R;

public final class VolumePermissionDialogBinding {
  private final LinearLayout rootView;

  public final MaterialButton requestPermissionButton;

  public final AppCompatImageView guideImageView;

  public final MaterialTextView volumeDescView;

  public final MaterialToolbar toolbar;

  private VolumePermissionDialogBinding(LinearLayout rootView,
      MaterialButton requestPermissionButton, AppCompatImageView guideImageView,
      MaterialTextView volumeDescView, MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.requestPermissionButton = requestPermissionButton;
    this.guideImageView = guideImageView;
    this.volumeDescView = volumeDescView;
    this.toolbar = toolbar;
  }

  /**
   * Returns the LinearLayout that was passed to bind; the fields are descendants of this view.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated detached and then added to the parent only when attachToParent is true;
   * a null parent with attachToParent true throws from addView.
   */
  public static VolumePermissionDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_fragment_volume_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The request button is checked first and the toolbar last, so a layout missing both the
   * description text and the toolbar reports text_view_desc_volume.
   */
  public static VolumePermissionDialogBinding bind(View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.button_request_permission;
      MaterialButton requestPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (requestPermissionButton == null) {
        break missingId;
      }

      id = R.id.image_view_guide;
      AppCompatImageView guideImageView = ViewBindings.findChildViewById(rootView, id);
      if (guideImageView == null) {
        break missingId;
      }

      id = R.id.text_view_desc_volume;
      MaterialTextView volumeDescView = ViewBindings.findChildViewById(rootView, id);
      if (volumeDescView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the unchecked cast throws ClassCastException for any
      // other root type.
      return new VolumePermissionDialogBinding((LinearLayout) rootView, requestPermissionButton,
          guideImageView, volumeDescView, toolbar);
    }
    // getResourceName gives the id's full name, for example package:id/toolbar when the toolbar is
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
