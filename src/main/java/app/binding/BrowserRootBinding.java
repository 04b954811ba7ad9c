/*
 * Wraps the adapter_browser_root layout: an image, a title, a space text and a used-space view
 * inside a ConstraintLayout root. inflate creates the tree detached, optionally adds it to the
 * parent, and delegates to bind. bind resolves all four children in a fixed order and either
 * returns a fully populated holder or throws a NullPointerException carrying the resource name of
 * the first id it could not find.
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

public final class BrowserRootBinding {
  private final ConstraintLayout rootView;

  public final AppCompatImageView imageView;

  public final MaterialTextView textViewSpace;

  public final MaterialTextView textViewTitle;

  public final View viewUsedSpace;

  private BrowserRootBinding(ConstraintLayout rootView,
      AppCompatImageView imageView, MaterialTextView textViewSpace,
      MaterialTextView textViewTitle, View viewUsedSpace) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.textViewSpace = textViewSpace;
    this.textViewTitle = textViewTitle;
    this.viewUsedSpace = viewUsedSpace;
  }

  /**
   * Returns the same root that bind received, so adding it to a container is what makes the bound
   * views visible.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaching off, so the result must be attached by the caller.
   */
  public static BrowserRootBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BrowserRootBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; attaching is done by the explicit addView below so that
    // inflate still returns the layout root.
    View root = inflater.inflate(R.layout.adapter_browser_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of lookups is image, space text, title, used-space view; if both the title and the
   * used-space view are absent, the message names text_view_title.
   */
  public static BrowserRootBinding bind(View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.text_view_space;
      MaterialTextView textViewSpace = ViewBindings.findChildViewById(rootView, id);
      if (textViewSpace == null) {
        break missingId;
      }

      id = R.id.text_view_title;
      MaterialTextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      id = R.id.view_used_space;
      View viewUsedSpace = ViewBindings.findChildViewById(rootView, id);
      if (viewUsedSpace == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout unchecked, so any other root type throws
      // ClassCastException here.
      return new BrowserRootBinding((ConstraintLayout) rootView, imageView, textViewSpace,
          textViewTitle, viewUsedSpace);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
