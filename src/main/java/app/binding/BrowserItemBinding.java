/*
 * Wraps the adapter_browser_item layout, giving typed access to its image and title text under a
 * ConstraintLayout root. Callers either inflate a new tree or bind an existing one; both reach
 * bind, which fails fast with a NullPointerException naming the first missing child.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import net.garnovan.android.sshserver.tv.R;

public final class BrowserItemBinding {
  private final ConstraintLayout rootView;

  public final AppCompatImageView imageView;

  public final MaterialTextView textViewTitle;

  private BrowserItemBinding(ConstraintLayout rootView,
      AppCompatImageView imageView, MaterialTextView textViewTitle) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.textViewTitle = textViewTitle;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent with attaching disabled, so addView is never reached with the null parent;
   * the caller must attach the returned root itself.
   */
  public static BrowserItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BrowserItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_browser_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The image is checked before the title, so if both are absent the error reports image_view.
   */
  public static BrowserItemBinding bind(View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.text_view_title;
      MaterialTextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException before any
      // holder is returned.
      return new BrowserItemBinding((ConstraintLayout) rootView, imageView, textViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
