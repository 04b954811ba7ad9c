/*
 * Wraps the adapter_browser_nav layout, exposing its MaterialButton and AppCompatImageButton under
 * a ConstraintLayout root. Both inflate overloads end in bind, which resolves the two children by
 * id in order and throws a NullPointerException with the resource name of the first one not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import net.garnovan.android.sshserver.tv.R;

public final class BrowserNavBinding {
  private final ConstraintLayout rootView;

  public final MaterialButton button;

  public final AppCompatImageButton imageButton;

  private BrowserNavBinding(ConstraintLayout rootView, MaterialButton button,
      AppCompatImageButton imageButton) {
    this.rootView = rootView;
    this.button = button;
    this.imageButton = imageButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The parent is null and attaching is off here, which keeps addView from being called on null;
   * the new root is left unattached for the caller.
   */
  public static BrowserNavBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BrowserNavBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_browser_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Both children are required; for example a layout lacking image_button passes the button
   * lookup, then exits the block with id still set to image_button.
   */
  public static BrowserNavBinding bind(View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.image_button;
      AppCompatImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      // The unchecked cast means bind only accepts a root that is a ConstraintLayout.
      return new BrowserNavBinding((ConstraintLayout) rootView, button, imageButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
