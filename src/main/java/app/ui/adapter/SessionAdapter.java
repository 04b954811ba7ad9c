/*
 * Fills a RecyclerView with active session rows from a list of SessionHolder. The date format is
 * built once in initComponents and shared by every bind. setSessions replaces the list without
 * redrawing, so callers follow it with refresh, which rebinds every row.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import logging.LogFactory;

import storage.SessionHolder;

import net.garnovan.android.sshserver.tv.R;

/**
 * One row per SessionHolder, showing user, username, start time, name and connection count.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.ActiveSessionViewHolder> {
    private static final String TAG = SessionAdapter.class.getSimpleName();

    private final LayoutInflater inflater;
    /**
     * Built once and reused on every bind, not per row.
     */
    private SimpleDateFormat dateFormat;
    private Context context;
    private List<SessionHolder> sessions;

    public SessionAdapter(Context context, List<SessionHolder> sessions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Goes through setSessions so the null rule is the same in the constructor and later.
        setSessions(sessions);
        initComponents();
    }

    private void initComponents() {
        LogFactory.getLogger(TAG).debug("initComponents");
        // Fixed pattern in Locale.US, so digits and order don't follow the device locale: a
        // session started on March 7 at 14:05 shows as 03/07 14:05.
        dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
    }

    @Override
    public void onBindViewHolder(ActiveSessionViewHolder holder, int position) {
        final SessionHolder item = sessions.get(position);
        // The reference count fills the placeholder in the connections string resource.
        holder.connectionsText.setText(context.getString(R.string.connections_number_wrapper, item.getRefCount()));
        holder.nameText.setText(item.getProfile().getName());
        holder.usernameText.setText(item.getProfile().getUsername());
        holder.loggedInText.setText(dateFormat.format(item.getStartedAt()));
        // The session holder's name goes into the view with the ip id.
        holder.ipText.setText(item.getName());
    }

    @Override
    public ActiveSessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_active_session, parent, false);
        return new ActiveSessionViewHolder(view);
    }

    /**
     * A null list is ignored and the previous one kept. Nothing is redrawn here; call refresh
     * afterwards.
     */
    public void setSessions(List<SessionHolder> items) {
        if (items != null) {
            this.sessions = items;
        }
    }

    public void refresh() {
        // Rebinds every row at once, without per-row change animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ActiveSessionViewHolder extends RecyclerView.ViewHolder {
        private MaterialTextView ipText;
        private MaterialTextView connectionsText;
        private MaterialTextView nameText;
        private MaterialTextView usernameText;
        private MaterialTextView loggedInText;

        ActiveSessionViewHolder(View v) {
            super(v);

            TypedValue outValue = new TypedValue();
            // Rows get the theme's selectable background, so touch and focus feedback show.
            v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            v.setBackgroundResource(outValue.resourceId);

            this.ipText = v.findViewById(R.id.tv_active_session_ip);
            this.connectionsText = v.findViewById(R.id.tv_active_session_connections);
            this.nameText = v.findViewById(R.id.tv_active_session_name);
            this.usernameText = v.findViewById(R.id.tv_active_session_username);
            this.loggedInText = v.findViewById(R.id.tv_active_session_logged_in_time);
        }
    }
}
