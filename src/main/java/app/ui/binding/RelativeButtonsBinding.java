/*
 * Binds an included block rooted in a RelativeLayout that holds one text view and two buttons. It
 * offers only bind, which takes a view that already exists, such as the one ProgressToolbarBinding
 * finds for its includeLayout. bind checks the three children in order and reports the first
 * missing one. The returned binding exposes the root both through getRoot and through layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class RelativeButtonsBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton buttonFirst;

  @NonNull
  public final MaterialButton buttonSecond;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final MaterialTextView textFirst;

  private RelativeButtonsBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialTextView textFirst, @NonNull MaterialButton buttonFirst,
      @NonNull MaterialButton buttonSecond, @NonNull RelativeLayout layout) {
    this.rootView = rootView;
    this.buttonFirst = buttonFirst;
    this.buttonSecond = buttonSecond;
    this.layout = layout;
    this.textFirst = textFirst;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RelativeButtonsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = xb.ViewIds.textFirst;
      MaterialTextView textFirst = ViewBindings.findChildViewById(rootView, id);
      if (textFirst == null) {
        break missingId;
      }

      // The button fields are read from ids with a relative prefix, so renaming a button id in the
      // layout means changing this lookup, not the field.
      id = xb.ViewIds.relativeButtonFirst;
      MaterialButton buttonFirst = ViewBindings.findChildViewById(rootView, id);
      if (buttonFirst == null) {
        break missingId;
      }

      id = xb.ViewIds.relativeButtonSecond;
      MaterialButton buttonSecond = ViewBindings.findChildViewById(rootView, id);
      if (buttonSecond == null) {
        break missingId;
      }

      // The root view itself serves as the layout field
      RelativeLayout layout = (RelativeLayout) rootView;

      // The rootView and layout arguments are the same object, so getRoot() and layout always
      // return the same view; a root that is not a RelativeLayout fails with ClassCastException at
      // the cast just above.
      return new RelativeButtonsBinding((RelativeLayout) rootView, textFirst, buttonFirst,
          buttonSecond, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
