/*
 * Lists Toggle items as rows, each with a name and a checkbox. Bind copies each item's name and
 * enabled state onto the row. When a checkbox changes, the holder passes the row position and the
 * new state to SsidCheckListener. The adapter never writes to the Toggle itself, so keeping items
 * in step is up to the listener. The holder is an inner class so it can reach the adapter's
 * listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import listeners.SsidCheckListener;

import storage.Toggle;

import net.garnovan.android.sshserver.tv.R;

public class WifiSsidAdapter extends RecyclerView.Adapter<WifiSsidAdapter.WifiDetectedViewHolder> {
    private final LayoutInflater inflater;
    private List<Toggle> items;
    /**
     * Called without a null check in the holder, so it must be non-null.
     */
    private SsidCheckListener listener;

    public WifiSsidAdapter(Context context, List<Toggle> items, SsidCheckListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(WifiDetectedViewHolder holder, int position) {
        final Toggle item = this.items.get(position);
        holder.ssidText.setText(item.getName());
        // CompoundButton.setChecked calls its change listener when the state actually changes.
        // Binding a reused holder whose box shows a different state may therefore run
        // onCheckedChanged.
        holder.checkBox.setChecked(item.isEnabled());
    }

    @Override
    public WifiDetectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.adapter_wifi_detection_setup, parent, false);
        return new WifiDetectedViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Not static, so each holder can reach the enclosing adapter's listener field.
     */
    class WifiDetectedViewHolder extends RecyclerView.ViewHolder {
        private MaterialTextView ssidText;
        private MaterialCheckBox checkBox;

        WifiDetectedViewHolder(View v) {
            super(v);

            TypedValue outValue = new TypedValue();
            v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            v.setBackgroundResource(outValue.resourceId);

            this.ssidText = v.findViewById(R.id.tv_adapter_wifi_detected_ssid);
            this.checkBox = v.findViewById(R.id.cb_adapter_wifi_detected_ssid);

            // Registered once per holder; the position is looked up on each change, not captured,
            // so it stays right after reuse.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked));
        }

        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position in this adapter at the moment of the change.
            int position = getBindingAdapterPosition();
            // -1 means the holder has no position in the adapter
            if (position != RecyclerView.NO_POSITION) {
                listener.onSsidCheckedChanged(position, isChecked);
            }
        }
    }

}
