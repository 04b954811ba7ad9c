/*
 * Wraps the fragment_browser layout and exposes typed references to its two RecyclerViews, its
 * SwipeRefreshLayout and its header divider under a ConstraintLayout root. inflate builds the view
 * tree and passes the root to bind. bind looks up each required child by id and constructs the
 * holder only when all four are found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import net.garnovan.android.sshserver.tv.R;

public final class BrowserFragmentBinding {
  private final ConstraintLayout rootView;

  public final RecyclerView recyclerView;

  public final RecyclerView recyclerViewNav;

  public final SwipeRefreshLayout swipeRefresh;

  public final View headerDividerView;

  private BrowserFragmentBinding(ConstraintLayout rootView,
      RecyclerView recyclerView, RecyclerView recyclerViewNav,
      SwipeRefreshLayout swipeRefresh, View headerDividerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.recyclerViewNav = recyclerViewNav;
    this.swipeRefresh = swipeRefresh;
    this.headerDividerView = headerDividerView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is always inflated with attachToParent false so that the returned view is the
   * layout's own root, not the parent; when attaching is requested, the root is added afterwards,
   * which needs a non-null parent or addView throws.
   */
  public static BrowserFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go in a fixed order, so the exception names the first absent id even if later ones are
   * also absent; the returned holder never contains null views.
   */
  public static BrowserFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recycler_view_nav;
      RecyclerView recyclerViewNav = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewNav == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.view_header_divider;
      View headerDividerView = ViewBindings.findChildViewById(rootView, id);
      if (headerDividerView == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose top element is not a ConstraintLayout
      // fails here with ClassCastException.
      return new BrowserFragmentBinding((ConstraintLayout) rootView, recyclerView, recyclerViewNav,
          swipeRefresh, headerDividerView);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
