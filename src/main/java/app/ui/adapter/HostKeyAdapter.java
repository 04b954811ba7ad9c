/*
 * Supplies string rows to an AdapterView such as a spinner. Each recycled row view carries its
 * holder in its tag, so findViewById runs once per inflated view. A row is bold when its position
 * equals selectedPosition and normal otherwise.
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

import net.garnovan.android.sshserver.tv.R;

public class HostKeyAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * -1 matches no position, so every row renders in the normal typeface while it keeps that
     * value.
     */
    private int selectedPosition = -1;
    private final List<String> items;

    public HostKeyAdapter(Context context, List<String> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public String getItem(int position) {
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
        String item = items.get(position);
        StringSpinnerViewHolder viewHolder;
        // A null convertView means nothing can be reused, so a new row is inflated. Passing a null
        // parent means the layout's root params are not resolved against the list.
        if (convertView == null) {
            // Inflate layout
            convertView = inflater.inflate(R.layout.adapter_spinner_night_mode, null);

            // Create view holder
            viewHolder = new StringSpinnerViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.spinner_item_title);

            // Save view holder state to convertView.tag
            convertView.setTag(viewHolder);
        } else {
            // The convertView has been already been inflated, retrieve it from tag
            viewHolder = (StringSpinnerViewHolder) convertView.getTag();
        }
        // For a null string the view is returned untouched, so a recycled row would keep the text
        // and typeface it showed before.
        if (item != null) {
            viewHolder.titleView.setText(item);
            viewHolder.titleView.setTypeface(null, selectedPosition == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        return convertView;
    }

    static class StringSpinnerViewHolder {
        public MaterialTextView titleView;
    }
}
