package decoration;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The theme's divider between the rows of a vertical list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, LinearLayoutManager.VERTICAL);
    }
}
