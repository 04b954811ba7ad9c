/*
 * Binds Credentials entries into RecyclerView rows, one per entry. Backgrounds alternate by
 * position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import storage.Credentials;

import net.garnovan.android.sshserver.tv.R;

/**
 * Rows show each entry's version as the title and its content as the value.
 */
public class VersionHistoryAdapter extends RecyclerView.Adapter<VersionHistoryAdapter.VersionViewHolder> {
    private final LayoutInflater inflater;
    /**
     * The caller's list, only read here.
     */
    private List<Credentials> items;

    public VersionHistoryAdapter(Context context, List<Credentials> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        Credentials item = this.items.get(position);
        holder.titleText.setText(item.version);
        holder.valueText.setText(item.content);
        // Odd positions get the shaded background and even ones stay transparent: rows 1 and 3 are
        // shaded, rows 0 and 2 are not. Both cases are set on every bind because holders are
        // reused.
        int color = position % 2 == 1 ? R.color.list_item_background_odd : R.color.transparent;
        // The variable first holds a color resource id and is then replaced by the resolved color
        // value.
        color = ContextCompat.getColor(holder.itemView.getContext(), color);
        holder.itemView.setBackgroundColor(color);
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_version_history, parent, false);
        return new VersionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class VersionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Plain package-level fields, set once in the constructor and read by bind.
         */
        MaterialTextView titleText, valueText;

        VersionViewHolder(View v) {
            super(v);

            // Both views come from the version history layout, even though their ids carry spinner
            // names.
            titleText = v.findViewById(R.id.spinner_item_title);
            valueText = v.findViewById(R.id.spinner_item_value);
        }
    }
}
