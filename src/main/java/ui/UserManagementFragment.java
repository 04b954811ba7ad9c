/*
 * Lists the stored users for editing. After each add, edit, activation change or removal it sends
 * the SSH service an intent naming the user under an event extra. An edit is compared with the
 * original profile to decide whether open sessions could be affected. Deactivation, removal and
 * such edits call promptRestart, which offers a restart only when the server runs and that user
 * has active sessions. The restart stops the server, waits a second and starts it again on a
 * background thread.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.UserEditFragment;

import app.sshserver.UserDatabase;

import java.util.Collections;
import java.util.List;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

import storage.ConnectionProfile;
import storage.StorageItem;

import app.ui.adapter.UserAdapter;

public class UserManagementFragment extends BaseFragment implements UserAdapter.UserActionListener {

    private View layout;
    private UserAdapter userAdapter;

    /**
     * Orders roots by volume. When either volume is null the pair counts as equal, so the
     * comparator never dereferences a null volume.
     */
    private static int compareAliases(StorageItem a, StorageItem b) {
        if (a.getVolume() != null && b.getVolume() != null) {
            return a.getVolume().compareTo(b.getVolume());
        }
        return 0;
    }

    /**
     * The created profile goes to addUser, which shows it in the list and tells the service.
     */
    private void showAddUserDialog(View v) {
        UserEditFragment.newInstance(createdUser -> addUser(createdUser), null).show(mFragmentManager, UserEditFragment.class.getName());
    }

    /**
     * A restart is suggested when the hidden-files flag changed, the number of roots changed, or
     * some original root has no edited root with the same path, volume, document id and write
     * flag. For example, if two roots are kept but one is switched to read-only, the count stays
     * equal yet the match fails, so the prompt is offered.
     */
    private void applyUserEdit(int position, ConnectionProfile originalUser, ConnectionProfile editedUser) {
        userAdapter.updateUser(position, editedUser);

        // Falls back to the activity when getContext() returns null, as it does once the fragment
        // is detached.
        Context restartContext = getContext() != null ? getContext() : mActivity;
        Intent info = new Intent(restartContext, SshService.class);
        info.putExtra("Event.UserChanged", editedUser.getUsername());
        ((MainApplication) mApplication).startSshService(info);

        boolean stabilityInfluence = originalUser.canShowHiddenFiles() != editedUser.canShowHiddenFiles()
                || originalUser.getRoots().size() != editedUser.getRoots().size();

        if (!stabilityInfluence) {
            boolean allSame = true;
            for (StorageItem o : originalUser.getRoots()) {
                boolean same = false;
                for (StorageItem n : editedUser.getRoots()) {
                    if (o.getPath().equals(n.getPath()) && o.getVolume().equals(n.getVolume()) && o.getDocumentId().equals(n.getDocumentId()) && o.isWritable() == n.isWritable()) {
                        same = true;
                        break;
                    }
                }
                if (!same) {
                    allSame = false;
                    break;
                }
            }
            stabilityInfluence = !allSame;
        }

        if (stabilityInfluence) {
            // Uses the original username, so a renamed user is checked under the name held before
            // the edit.
            promptRestart(originalUser.getUsername());
        }
    }

    /**
     * Blocks for about a second between stop and start, which is why it is run only from
     * restartServerAsync's background thread.
     */
    private void restartServer() {
        ((MainActivity) mActivity).stopServer();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //
        }
        ((MainActivity) mActivity).startServer();
    }

    private void restartServerAsync(View v) {
        new Thread(this::restartServer).start();
    }

    public UserManagementFragment() {
        // Required empty public constructor
    }

    public static UserManagementFragment newInstance() {
        Bundle fragmentArgs = new Bundle();
        UserManagementFragment fragment = new UserManagementFragment();
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    private void addUser(ConnectionProfile cp) {
        userAdapter.addItem(cp);
        Intent info = new Intent(getContext(), SshService.class);
        info.putExtra("Event.UserAdded", cp.getUsername());
        ((MainApplication) mApplication).startSshService(info);
    }

    /**
     * Offers the restart action only when the server is running and the given user has active
     * sessions; otherwise nothing is shown.
     */
    private void promptRestart(String currentUser) {
        SshService service = ((MainApplication) mApplication).getSshService();
        boolean running = service != null && service.isServerRunning();

        if (running && service.hasActiveSessions(currentUser)) {
            Snackbar.make(layout, R.string.msg_restart_server_for_changes, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_restart, this::restartServerAsync)
                    .show();
        }
    }


    @Override
    public void onEditUser(ConnectionProfile cp, int index) {
        UserEditFragment.newInstance(editedUser -> applyUserEdit(index, cp, editedUser), cp).show(mFragmentManager, UserEditFragment.class.getName());
    }

    @Override
    public void onUserActivationChanged(ConnectionProfile cp) {
        Intent info = new Intent(getContext(), SshService.class);
        info.putExtra("Event.UserActivationChanged", cp.getUsername());
        ((MainApplication) mApplication).startSshService(info);

        // do a stability check if we deactivated the user
        if (!cp.isActive()) {
            promptRestart(cp.getUsername());
        }
    }

    @Override
    public void onUserRemoved(ConnectionProfile cp) {
        Intent info = new Intent(getContext(), SshService.class);
        info.putExtra("Event.UserRemoved", cp.getUsername());
        ((MainApplication) mApplication).startSshService(info);

        // Removal always goes through the session check, unlike an activation change, which checks
        // only on deactivation.
        promptRestart(cp.getUsername());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLogger.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_user_management, container, false);
        layout = view.findViewById(R.id.usrmgr_layout);
        RecyclerView rvSettings = view.findViewById(R.id.usrmgr_list_users);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        rvSettings.setLayoutManager(layoutManager);

        List<ConnectionProfile> userList = UserDatabase.getInstance().getUsers();

        // sort each user's roots by volume
        for (ConnectionProfile p : userList) {
            // The roots are sorted before the adapter is built, so the list first shows each
            // user's roots ordered by volume.
            Collections.sort(p.getRoots(), UserManagementFragment::compareAliases);
        }

        userAdapter = new UserAdapter(mActivity, userList, this);
        rvSettings.setAdapter(userAdapter);

        // Touch gestures on rows are handled by the adapter's own callback, attached here to the
        // list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new UserAdapter.UserItemCallback(userAdapter));
        itemTouchHelper.attachToRecyclerView(rvSettings);

        FloatingActionButton fabAddUser = view.findViewById(R.id.usrmgr_fab_add);
        fabAddUser.setOnClickListener(this::showAddUserDialog);

        return view;
    }
}
