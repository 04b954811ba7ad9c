/*
 * Shows user profiles as editable cards and turns row actions into changes that are both applied
 * to the list and saved through UserDatabase. Enabling, editing, adding, reordering and deleting
 * each update the shared users list, call the matching notify method, and where needed report to
 * UserActionListener. UserItemCallback links ItemTouchHelper to this adapter through UserListener:
 * a drag calls onItemMove and a swipe calls requestDelete, which asks for confirmation in a
 * dialog. Profiles flagged as SSH cannot be moved or deleted, and their password and delete
 * controls are hidden. addItem and onItemMove keep each profile's stored order in step with its
 * position in the list.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import listeners.UserListener;

import storage.ConnectionProfile;
import storage.StorageItem;

import app.sshserver.UserDatabase;

import ui.DialogBuilder;

import util.PreferenceHelper;

import net.garnovan.android.sshserver.tv.R;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> implements UserListener {
    private final LayoutInflater inflater;
    private Context context;
    /**
     * May be null; every call into it is guarded.
     */
    private UserActionListener listener;

    /**
     * The caller's list, changed in place by add, set, swap and remove.
     */
    private List<ConnectionProfile> users;

    public UserAdapter(Context context, List<ConnectionProfile> users, UserActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
        this.listener = listener;
    }

    /**
     * The profile is read before it is removed, so the database delete, the listener and the
     * preference key still have it. The listener hears of the removal while the profile is still
     * in the list.
     */
    private void onDeleteConfirmed(int position, DialogInterface dialog, int which) {
        final ConnectionProfile profile = this.users.get(position);
        UserDatabase.getInstance().deleteUser(profile);
        if (listener != null) {
            listener.onUserRemoved(profile);
        }
        this.users.remove(position);

        // Drops the stored access URI for this profile, keyed by "Pref.UserAccessUri_" followed by
        // its username.
        PreferenceHelper.remove(context, "Pref.UserAccessUri_" + profile.getUsername());
        // Notified after the list shrinks, so the RecyclerView's count already matches.
        notifyItemRemoved(position);
    }

    /**
     * A swiped row has slid off screen; rebinding that position brings it back when the user
     * declines.
     */
    private void onDeleteCancelled(int position, DialogInterface dialog, int which) {
        notifyItemChanged(position);
    }

    private void bindAccessPaths(UserViewHolder holder, ConnectionProfile user) {
        // The whole access path block hides when the profile has no roots.
        holder.accessPathsGroup.setVisibility(user.getRoots().isEmpty() ? View.GONE : View.VISIBLE);
        // Holders are reused, so the cards left from the previous profile are cleared before new
        // ones are added; otherwise they would pile up.
        holder.accessPathWrapper.removeAllViews();
        for (StorageItem path : user.getRoots()) {
            View card = inflater.inflate(R.layout.item_usrmgr_access_path, holder.accessPathWrapper, false);
            MaterialTextView pathText = card.findViewById(R.id.item_usrmgr_access_path_path);
            pathText.setText(path.getPath());

            String volume = "";
            // A volume label appears only when there are two or more roots. With one root the
            // alias is formatted with an empty string. With several, a root whose volume is empty
            // falls back to its last path segment, e.g. /storage/emulated/0/Music gives Music.
            if (user.getRoots().size() > 1) {
                volume = path.getVolume();
                if (TextUtils.isEmpty(volume)) {
                    File f = new File(path.getPath());
                    volume = f.getName();
                }
            }
            final String alias = context.getString(R.string.format_alias, volume);
            MaterialTextView aliasText = card.findViewById(R.id.item_usrmgr_access_path_alias_value);
            aliasText.setText(alias);

            MaterialCheckBox writable = card.findViewById(R.id.item_usrmgr_access_path_writable);
            writable.setChecked(path.isWritable());

            holder.accessPathWrapper.addView(card);
        }
    }

    /**
     * The order is one more than the last entry's: a last order of 4 gives the new user 5, and an
     * empty list starts at 0. It reads the last entry, not the maximum, so it relies on orders
     * following list order. The user is already stored, so the order is saved too.
     */
    public void addItem(ConnectionProfile user) {
        if (this.users.size() > 0) {
            user.setOrder(this.users.get(this.users.size() - 1).getOrder() + 1);
        } else {
            user.setOrder(0);
        }
        // The profile is saved before it joins the list, and the insert is announced at the new
        // last index.
        UserDatabase.getInstance().updateUser(user);
        this.users.add(user);
        notifyItemInserted(this.users.size() - 1);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final ConnectionProfile user = this.users.get(position);
        holder.nameText.setText(user.getName());
        holder.enabledSwitch.setChecked(user.isActive());
        holder.usernameText.setText(user.getUsername());
        // The password is put in the field, though the whole password group is hidden for SSH
        // profiles below.
        holder.passwordField.setText(user.getPassword());
        holder.notificationText.setText(user.isNotificationEnabled() ? R.string.active : R.string.inactive);
        holder.emailText.setText(user.getEmail());
        holder.hiddenFilesSwitch.setChecked(user.canShowHiddenFiles());

        // The password group is looked up through root because the holder keeps no field for it.
        holder.root.findViewById(R.id.group_user_management_password).setVisibility(user.isSsh() ? View.GONE : View.VISIBLE);
        holder.deleteButton.setVisibility(user.isSsh() ? View.GONE : View.VISIBLE);

        // Rebuilt on every bind so the cards match this profile, not the one the holder showed
        // before.
        bindAccessPaths(holder, user);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_user_mgr, parent, false);
        // The holder reports only positions. These callbacks read users when they run, so they see
        // the list as it is at that moment.
        return new UserViewHolder(view, new UserViewHolder.UserViewHolderListener(){
            @Override
            public void setUserEnabled(int position, boolean enabled){
                final ConnectionProfile user = users.get(position);
                // The flag is saved at once, and the listener is told after the save.
                user.setActive(enabled);
                UserDatabase.getInstance().updateUser(user);
                if (listener != null) {
                    listener.onUserActivationChanged(user);
                }
            }

            @Override
            public void deleteUser(int position) {
                requestDelete(position);
            }

            @Override
            public void editUser(int position) {
                final ConnectionProfile user = users.get(position);
                // A null profile or missing listener makes the edit tap do nothing.
                if (user != null && listener != null) {
                    listener.onEditUser(user, position);
                }
            }
        });
    }

    /**
     * Replaces the entry and rebinds that row only; nothing is written to the database here.
     */
    public void updateUser(int position, ConnectionProfile user) {
        this.users.set(position, user);
        notifyItemChanged(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A move is dropped when either end is an SSH profile, so SSH rows keep their places and
        // orders.
        if (users.get(fromPosition).isSsh() || users.get(toPosition).isSsh())
            return;
        Collections.swap(users, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // This runs after the swap, so the profiles now at the two positions exchange orders,
        // keeping the stored order in step with list order. Both profiles are then saved.
        ConnectionProfile.swapOrders(this.users.get(fromPosition), this.users.get(toPosition));
        // Both profiles changed order, so both are saved.
        UserDatabase.getInstance().updateUser(this.users.get(fromPosition));
        UserDatabase.getInstance().updateUser(this.users.get(toPosition));
    }

    @Override
    public void requestDelete(int position) {
        // SSH profiles get no dialog; the full redraw puts a swiped SSH row back in place.
        if (this.users.get(position).isSsh()) {
            notifyDataSetChanged();
            return;
        }

        final Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_warning_black_36dp);
        // getDrawable may return null, so the red tint is applied only when a drawable came back.
        if (d != null) {
            d.setColorFilter(ContextCompat.getColor(context, R.color.red_800), PorterDuff.Mode.SRC_IN);
        }
        new DialogBuilder(context)
            .setTitle(context.getString(R.string.confirm_title_delete_user))
            .setMessage(String.format(context.getString(R.string.confirm_msg_delete_user), this.users.get(position).getName()))
            .setIcon(d)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(position, dialog, which))
            .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(position, dialog, which))
            .setCancelable(false)
            .show();
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so bind can find views that have no field, such as the password group.
         */
        private View root;

        private SwitchMaterial enabledSwitch;
        private MaterialTextView nameText;
        private MaterialTextView usernameText;
        private TextInputEditText passwordField;
        private MaterialTextView notificationText;
        private MaterialTextView emailText;
        private SwitchMaterial hiddenFilesSwitch;

        private View accessPathsGroup;
        private ViewGroup accessPathWrapper;
        private FloatingActionButton deleteButton;

        UserViewHolder(View v, UserViewHolderListener listener) {
            super(v);
            this.root = v;

            this.enabledSwitch = v.findViewById(R.id.switch_user_manager);
            this.nameText = v.findViewById(R.id.text_view_user_manager_name);
            this.usernameText = v.findViewById(R.id.text_view_user_management_username);
            this.passwordField = v.findViewById(R.id.edit_text_user_management_password);
            this.notificationText = v.findViewById(R.id.text_view_user_management_notification);
            this.emailText = v.findViewById(R.id.text_view_user_management_email);
            this.hiddenFilesSwitch = v.findViewById(R.id.switch_user_management_hidden_files);

            this.accessPathsGroup = v.findViewById(R.id.group_user_management_access_paths);
            this.accessPathWrapper = v.findViewById(R.id.group_user_management_access_path_wrapper);

            // Font padding is turned off for the password field so its text sits without the extra
            // top and bottom padding.
            passwordField.setIncludeFontPadding(false);

            FloatingActionButton editButton = v.findViewById(R.id.button_user_management_edit);
            editButton.setOnClickListener(item -> onEditClick(listener, item));

            this.deleteButton = v.findViewById(R.id.button_user_management_delete);
            this.deleteButton.setOnClickListener(item -> onDeleteClick(listener, item));

            enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEnabledChanged(listener, buttonView, isChecked));
        }

        private void onEditClick(UserViewHolderListener listener, View item) {
            // Clicks on a row that has no adapter position, for example during removal, are
            // ignored; the same check guards delete and the switch.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.editUser(getAdapterPosition());
        }

        private void onDeleteClick(UserViewHolderListener listener, View item) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.deleteUser(getAdapterPosition());
        }

        /**
         * Reports the switch's new state with the row position; the adapter then saves it.
         */
        private void onEnabledChanged(UserViewHolderListener listener, CompoundButton buttonView, boolean isChecked) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.setUserEnabled(getAdapterPosition(), isChecked);
        }

        /**
         * Holder callbacks carry only the row position, and none while the row has no position
         * (being removed or laid out); the adapter looks up the profile.
         */
        interface UserViewHolderListener {
            void setUserEnabled(int position, boolean enabled);
            void deleteUser(int position);
            void editUser(int position);
        }
    }

    /**
     * Hooks ItemTouchHelper to a UserListener: a long press starts a vertical drag, and a
     * horizontal swipe in either direction asks for deletion.
     */
    public static class UserItemCallback extends ItemTouchHelper.Callback {

        private final UserListener listener;

        public UserItemCallback(UserListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Either swipe direction leads to the same delete request, which still needs
            // confirmation.
            listener.requestDelete(viewHolder.getAdapterPosition());
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag up/down, swipe start/end
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move has been done.
            return true;
        }
    }

    /**
     * Callbacks the adapter fires after its own changes: activation after the profile is saved,
     * removal after the database delete, and edit with the position to pass later to updateUser.
     */
    public interface UserActionListener {
        void onUserActivationChanged(ConnectionProfile user);
        void onEditUser(ConnectionProfile user, int position);
        void onUserRemoved(ConnectionProfile user);
    }
}
