/*
 * Supplies ThemeOption rows to an AdapterView such as a spinner, showing each option's label. Row
 * views are reused through a holder stored in the view's tag. The row at selectedPosition is drawn
 * bold and all others normal.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import storage.ThemeOption;

import net.garnovan.android.sshserver.tv.R;

public class NightModeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * -1 stands for no selection. While it stays -1, no position matches and every label is normal
     * weight.
     */
    private int selectedPosition = -1;
    /**
     * Only read here, by getItem, getCount and getView; the list is the caller's.
     */
    private List<ThemeOption> items;

    public NightModeAdapter(Context context, List<ThemeOption> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ThemeOption getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThemeOption item = items.get(position);
        NightModeViewHolder viewHolder;
        // A fresh row is inflated only when the AdapterView has none to recycle. The parent passed
        // is null, so layout params from the parent are not applied.
        if (convertView == null) {
            // Inflate layout
            convertView = inflater.inflate(R.layout.adapter_spinner_night_mode, null);

            // Create view holder
            viewHolder = new NightModeViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.spinner_item_title);

            // Save view holder state to convertView.tag
            convertView.setTag(viewHolder);
        } else {
            // The convertView has been already been inflated, retrieve it from tag
            viewHolder = (NightModeViewHolder) convertView.getTag();
        }
        // A null option leaves the reused view as it was, including any text from an earlier
        // position.
        if (item != null) {
            viewHolder.titleView.setText(item.label);
            viewHolder.titleView.setTypeface(null, selectedPosition == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        return convertView;
    }

    static class NightModeViewHolder {
        public MaterialTextView titleView;
    }
}
