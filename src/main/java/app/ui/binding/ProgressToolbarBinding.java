/*
 * Binds a screen layout rooted in a LinearLayout that holds a toolbar with its title, two buttons,
 * a progress bar, content and footer containers, and an included block of relative-layout buttons.
 * inflate builds the tree and passes it to bind. bind finds eight children in a fixed order and
 * hands the included block to RelativeButtonsBinding.bind, so the nested binding is complete
 * whenever this one is returned. A missing child stops binding with a NullPointerException that
 * names it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ProgressToolbarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonFirst;

  @NonNull
  public final MaterialButton buttonSecond;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final RelativeButtonsBinding includeLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  /**
   * Parameters follow lookup order, with toolbar before includeLayout, which differs from field
   * order. Two pairs share a type (the MaterialButtons and the LinearLayouts), so bind must pass
   * them in exactly this order, because a swap would still compile.
   */
  private ProgressToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonFirst, @NonNull MaterialButton buttonSecond,
      @NonNull MaterialToolbar toolbar, @NonNull TextView toolbarTitle,
      @NonNull RelativeButtonsBinding includeLayout, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout contentLayout, @NonNull LinearLayout footerLayout) {
    this.rootView = rootView;
    this.buttonFirst = buttonFirst;
    this.buttonSecond = buttonSecond;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.includeLayout = includeLayout;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so parent only supplies layout params; it is added
    // to parent only when asked, which then requires a non-null parent.
    View root = inflater.inflate(xb.LayoutIds.progressToolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressToolbarBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so leaving this block reports the first absent view, and
    // every lookup after it is skipped.
    missingId: {
      id = xb.ViewIds.buttonFirst;
      MaterialButton buttonFirst = ViewBindings.findChildViewById(rootView, id);
      if (buttonFirst == null) {
        break missingId;
      }

      id = xb.ViewIds.buttonSecond;
      MaterialButton buttonSecond = ViewBindings.findChildViewById(rootView, id);
      if (buttonSecond == null) {
        break missingId;
      }

      id = xb.ViewIds.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = xb.ViewIds.toolbarTitle;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = xb.ViewIds.includeLayout;
      View includeLayout = ViewBindings.findChildViewById(rootView, id);
      if (includeLayout == null) {
        break missingId;
      }
      // The nested bind runs before progressBar is checked, so a missing child inside the included
      // layout raises that binding's own exception, naming its id, even when views later in this
      // list are also missing.
      RelativeButtonsBinding binding_includeLayout = RelativeButtonsBinding.bind(includeLayout);

      id = xb.ViewIds.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = xb.ViewIds.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = xb.ViewIds.footerLayout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      return new ProgressToolbarBinding((LinearLayout) rootView, buttonFirst, buttonSecond,
          toolbar, toolbarTitle, binding_includeLayout, progressBar, contentLayout, footerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
