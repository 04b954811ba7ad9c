/*
 * Binds a list of Record rows into a RecyclerView, one icon, title and subtitle per row. The
 * record's code sets the icon, and the same code picks out the row that shows the installed app's
 * version name instead of the stored value. Taps travel from the row view to the holder, then
 * through a lambda into this adapter's onItemClick. That method looks the record up by position
 * and hands it to the ItemClickListener given at construction. The logger is created in
 * initComponents from the constructor, so it is ready before any bind.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import listeners.ItemClickListener;

import logging.LogFactory;

import storage.Record;

import net.garnovan.android.sshserver.tv.R;

import org.apache.log4j.Logger;

public class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.AboutViewHolder> {
    private static final String logTag = AboutAdapter.class.getSimpleName();

    private Logger logger;

    private final LayoutInflater inflater;
    private Context context;
    /**
     * The caller's list is kept as is, so the rows reflect whatever that list holds when the
     * RecyclerView next binds.
     */
    private List<Record> items;
    private ItemClickListener listener;

    public AboutAdapter(Context context, List<Record> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        initComponents();
    }

    private void initComponents() {
        this.logger = LogFactory.getLogger(logTag);
        this.logger.debug("initComponents");
    }

    /**
     * The item argument is ignored, because the holder passes null. The record is read again from
     * items by position, and a null record is not reported.
     */
    private void onItemClick(int position, Record item) {
        if (listener != null) {
            final Record tappedItem = this.items.get(position);
            if (tappedItem != null) {
                listener.onItemClick(position, tappedItem);
            }
        }
    }

    @Override
    public void onBindViewHolder(AboutViewHolder holder, int position) {
        final Record item = this.items.get(position);
        logger.debug("Title: " + item.label + ", subtitle: "+item.value);
        // code serves twice: as the drawable resource id for the icon and, below, as the key that
        // picks out the version row.
        holder.icon.setImageResource(item.code);
        holder.title.setText(item.label);
        String subtitle = item.value;
        // For the version row the stored value is only a fallback. If the package lookup throws,
        // it is logged and the record's value stays as the subtitle.
        if (item.code == R.drawable.ic_android_black_36dp){
            try {
                // Flag 0 asks for basic package info only, which is enough to read versionName of
                // this app's own package.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                subtitle = pInfo.versionName;
            } catch (Exception ex){
                logger.error("Could not get app version: " + ex);
            }
        }

        holder.subtitle.setText(subtitle);
    }

    @Override
    public AboutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_about, parent, false);
        // Each holder gets a callback that routes back into this adapter, so click handling stays
        // in one place.
        return new AboutViewHolder(view, (pos, item) -> onItemClick(pos, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so a row's id changes whenever rows shift.
        return position;
    }

    static class AboutViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView icon;
        private MaterialTextView title;
        private MaterialTextView subtitle;

        AboutViewHolder(View v, ItemClickListener listener) {
            super(v);

            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background to a resource id, so rows show pressed
            // and focus feedback. The third argument, true, follows references down to that
            // resource.
            v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            v.setBackgroundResource(outValue.resourceId);
            v.setOnClickListener(item -> onRowClick(listener, item));

            this.icon = v.findViewById(R.id.about_icon);
            this.title = v.findViewById(R.id.about_title);
            this.subtitle = v.findViewById(R.id.about_subtitle);
        }

        private void onRowClick(ItemClickListener listener, View item) {
            if (listener != null) {
                // No record is passed here; the adapter fetches it from the position.
                listener.onItemClick(getAdapterPosition(), null);
            }
        }
    }
}
