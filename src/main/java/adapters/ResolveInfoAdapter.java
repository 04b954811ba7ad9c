package adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnovan.android.sshserver.tv.R;

/**
 * Grid adapter that shows the icon and label of each activity able to handle a request.
 */
public class ResolveInfoAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final PackageManager packageManager;
    private final ResolveInfo[] items;

    public ResolveInfoAdapter(Context context, ResolveInfo[] items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
    }

    @Override
    public ResolveInfo getItem(int position) {
        return items[position];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResolveInfoViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_resolve_info, parent, false);
            viewHolder = new ResolveInfoViewHolder();
            viewHolder.iconView = convertView.findViewById(R.id.iv_resolve_info_icon);
            viewHolder.labelView = convertView.findViewById(R.id.tv_resolve_info_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ResolveInfoViewHolder) convertView.getTag();
        }
        ResolveInfo item = items[position];
        viewHolder.iconView.setImageDrawable(item.loadIcon(packageManager));
        viewHolder.labelView.setText(item.loadLabel(packageManager));
        return convertView;
    }

    static class ResolveInfoViewHolder {
        public ImageView iconView;
        public TextView labelView;
    }
}
