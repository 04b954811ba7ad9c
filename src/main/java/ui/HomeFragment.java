/*
 * Runs the SSH server's home screen: a power button that checks the port and idle-timeout fields,
 * stores them and asks the activity to start or stop the server, a status line with one row per
 * bound address, and a live list of sessions. updateUi redraws status, address rows and field
 * enablement from whether the service reports it is running. It is called after each toggle,
 * connectivity change and server state callback. The fragment registers with the application and
 * the session tracker in onCreateView, and with the service once it comes online; onDestroyView
 * removes all three. Two switches store the native-port and disconnect-detection preferences; the
 * native one is stored only after a background probe.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import app.dialog.AutomationSettingsDialog;
import app.dialog.HelpWebViewDialog;
import app.dialog.KeepRunningDialog;

import app.sshserver.SessionTracker;
import app.sshserver.UserDatabase;

import java.util.ArrayList;
import java.util.List;

import listener.ConnectionListener;
import listener.ServiceErrorListener;
import listener.ServiceStateListener;

import util.AndroidVersion;
import util.CommandExecutor;
import util.NetworkUtils;
import util.PreferenceHelper;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

import storage.BindAddress;
import storage.ConnectionProfile;
import storage.SessionHolder;

import hostinfo.HostInfoDialog;

import app.ui.adapter.SessionAdapter;

/**
 * Home screen fragment.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ServiceStateListener, ConnectionListener, ServiceErrorListener {

    private View homeLayout;
    private MaterialTextView statusText;
    private ViewGroup addressContainer;
    private MaterialButton powerButton;
    private AppCompatEditText portEdit;
    private AppCompatEditText idleTimeoutEdit;
    private RecyclerView sessionList;
    private SessionAdapter sessionAdapter;
    /**
     * Both switches, like the port and timeout fields, are disabled by updateUi while the server
     * runs, so they can only be changed while it is stopped.
     */
    private SwitchMaterial nativePortSwitch, detectDisconnectSwitch;
    private View keepRunningWarning;
    private View automationWarning;

    /**
     * Used in onResume to check whether the battery optimization exemption is in place.
     */
    private PowerManager powerManager;

    /**
     * Set only through newInstance and kept in this field rather than in the arguments bundle, so
     * an instance built through the empty constructor has it false and never auto-starts.
     */
    private boolean autoStart;

    /**
     * Inflates one address row whose label holds two lines, the SSH and the SFTP form of host and
     * port, underlined as a whole. Tapping it opens the host info dialog for that pair, and the
     * icon tells local addresses from public ones.
     */
    private void addAddressRow(ViewGroup parent, String host, int port) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_address, parent, false);
        MaterialButton hostInfo = view.findViewById(R.id.item_address_host);
        AppCompatImageView ivIcon = view.findViewById(R.id.item_address_icon);

        String hostName = getString(R.string.host_schema, host, port) + "\r\n"
                + getString(R.string.host_sftp_schema, host, port);

        SpannableString ss = new SpannableString(hostName);
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        hostInfo.setText(ss);
        hostInfo.setOnClickListener(v -> showHostInfo(host, port, v));
        ivIcon.setImageResource(NetworkUtils.isLocalAddress(host) ? R.drawable.ic_settings_ethernet_black_24dp : R.drawable.ic_public_black_24dp);
        parent.addView(view);
    }

    /**
     * Called from onCreateView. It clicks the power button only when the fragment was created with
     * autoStart, the server is not running and the start-on-app-start preference is on. Going
     * through the click means togglePower's user and port checks still apply.
     */
    private void autoStartServer() {
        if (autoStart) {
            SshService service = ((MainApplication) mApplication).getSshService();
            boolean isRunning = service != null && service.isServerRunning();
            if (!isRunning && PreferenceHelper.isEnabled(mApplication.getApplicationContext(), "garnovan.sshserver.StartOnAppStarts")) {
                // start service...
                powerButton.performClick();
            }
        }
    }

    /**
     * Hands host and port to the dialog under the HOST and PORT argument keys.
     */
    private void showHostInfo(String host, int port, View v) {
        HostInfoDialog dialog = new HostInfoDialog();
        Bundle args = new Bundle();
        args.putString("HOST", host);
        args.putInt("PORT", port);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), HostInfoDialog.class.getName());
    }

    /**
     * This runs after a delay, so the activity may be gone by then, and returning early keeps the
     * adapter of a finished screen untouched. The adapter is handed the tracker's current list on
     * each call rather than keeping the one it got in onCreateView.
     */
    private void refreshSessions() {
        if (mActivity == null || mActivity.isDestroyedOrFinishing()) {
            return;
        }
        sessionAdapter.setSessions(SessionTracker.getInstance().getSessions());
        sessionAdapter.refresh();
    }

    private void openUserManagement(DialogInterface dialog, int w) {
        ((MainActivity) mActivity).navigateTo(R.id.action_user_management);
    }

    /**
     * Starts the server when the service reports it is not running, otherwise stops it, and in
     * both cases ends by redrawing through updateUi.
     */
    private void togglePower(View v) {
        SshService service = ((MainApplication) mApplication).getSshService();
        boolean isRunning = service != null && service.isServerRunning();

        if (!isRunning) {

            // check for active users
            boolean hasUser = false;
            List<ConnectionProfile> userList = UserDatabase.getInstance().getUsers();
            for (ConnectionProfile cp : userList) {
                if (cp.isActive()) {
                    hasUser = true;
                    break;
                }
            }

            // With no active user the start is refused, and the dialog's button leads on to user
            // management.
            if (!hasUser) {
                showOkDialogRes(R.string.error, R.string.msg_no_user_active, this::openUserManagement);
                return;
            }

            boolean startOk = false;

            // A port that does not parse stays -1, the same as a typed -1, and is reported as an
            // invalid port.
            int port = -1;
            try {
                port = Integer.valueOf(portEdit.getText().toString());
            } catch (NumberFormatException e) {
                //
            }

            startOk = port != -1;

            int minTimeout = getResources().getInteger(R.integer.minimum_idle_timeout);
            // An unparsable timeout stays -1 and is then compared against the resource minimum
            // like any typed value.
            int timeout = -1;
            try{
                timeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
            } catch (Exception e) {
                //
            }

            // The checks run in order and only the first failure shows a dialog. For example, 22
            // is rejected as reserved, 70000 as out of range, and 2222 passes on to the timeout
            // check. The timeout is stored only when it meets the minimum and is positive, and the
            // port only once every check has passed.
            if (startOk) {
                if (port < 1024) {
                    startOk = false;
                    showOkDialogRes(R.string.error, R.string.msg_using_reserved_port, null);
                } else if (port > 65535) {
                    startOk = false;
                    showOkDialogRes(R.string.error, R.string.msg_out_of_range_port, null);
                } else if (timeout < minTimeout) {
                    showOkDialog(R.string.error, getString(R.string.msg_idle_timeout_too_short, minTimeout), null);
                    startOk = false;
                } else if (timeout > 0) {
                    // store last value for idle timeout
                    PreferenceHelper.putInt(getContext(), "garnovan.sshserver.FtpServerTimeout", timeout, true);
                }
            } else {
                showOkDialogRes(R.string.error, R.string.msg_invalid_port, null);
            }

            if (startOk) {

                PreferenceHelper.putInt(getContext(), "garnovan.sshserver.SshPort", port, true);

                // register as session listener
                if (self instanceof HomeFragment) {
                    SessionTracker.getInstance().addListener((HomeFragment) self);
                }

                ((MainActivity) mActivity).startServer();

                // updateUi at the end of this method sets the text again from whatever state the
                // service then reports.
                powerButton.setText(R.string.stop_server);

                // An exception from the activity's start notification is swallowed so the updateUi
                // call below still runs.
                try {
                    ((MainActivity) mActivity).onServerStarted();
                } catch (Exception e) {
                    //
                }
            }
        } else {
            ((MainActivity) mActivity).stopServer();
            ((MainActivity) mActivity).onServerStopped();
        }

        updateUi();
    }

    /**
     * Ignores the source view and replays a click on the target, so the small image button acts
     * like tapping its whole row.
     */
    private static void forwardClick(View target, View source) {
        target.performClick();
    }

    private void showAutomationSettings(View v) {
        new AutomationSettingsDialog().show(getChildFragmentManager(), AutomationSettingsDialog.class.getName());
    }

    private void showKeepRunningInfo(View v) {
        new KeepRunningDialog().show(getChildFragmentManager(), KeepRunningDialog.class.getName());
    }

    /**
     * Same behaviour as forwardClick, used for the automation row.
     */
    private static void forwardClickOn(View target, View source) {
        target.performClick();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(boolean autoStart) {
        Bundle fragmentArgs = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(fragmentArgs);
        fragment.autoStart = autoStart;
        return fragment;
    }

    /**
     * Posting on the list view delays the refresh by 200 ms and runs it on the main thread,
     * whichever thread the tracker's callback arrived on.
     */
    private void scheduleRefresh() {
        sessionList.removeCallbacks(null);
        sessionList.postDelayed(this::refreshSessions, 200);
    }

    /**
     * The address rows are rebuilt from scratch on each call, so repeated calls never stack
     * duplicate rows.
     */
    private void updateUi() {
        SshService service = ((MainApplication) mApplication).getSshService();
        boolean isRunning = service != null && service.isServerRunning();

        statusText.setText(isRunning ? R.string.service_running_on_addresses : R.string.service_not_running);
        addressContainer.removeAllViews();

        if (isRunning) {
            int port = service.getPort();
            // Iterates a copy of the service's address collection rather than the collection
            // itself.
            ArrayList<BindAddress> addresses = new ArrayList<>(service.getNetworkAddresses());
            for (BindAddress address : addresses) {
                addAddressRow(addressContainer, address.getHost(), port);
            }
        }

        powerButton.setTag(isRunning);
        powerButton.setText(isRunning ? R.string.stop_server : R.string.start_server);

        portEdit.setEnabled(!isRunning);
        idleTimeoutEdit.setEnabled(!isRunning);
        nativePortSwitch.setEnabled(!isRunning);
        detectDisconnectSwitch.setEnabled(!isRunning);
    }

    ///////////////////////////////////////////////////////////////////
    /// Session listener
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onSessionsUpdated() {
        // All three session callbacks lead into the same delayed refresh.
        scheduleRefresh();
    }

    @Override
    public void onSessionConnected(SessionHolder session) {
        scheduleRefresh();
    }

    @Override
    public void onSessionClosed(SessionHolder session) {
        scheduleRefresh();
    }

    ///////////////////////////////////////////////////////////////////
    /// Service state
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onServiceStateChanged(boolean isOnline, SshService service) {
        // Registering here, once the service is online, is what lets onServerStateChanged be
        // called. onDestroyView removes this registration when the service still exists.
        if (isOnline && service != null) {
            service.addListener(this);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // A connectivity change can alter the bound addresses, so the status block is redrawn.
        updateUi();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The detection switch is stored at once. The native-port switch is stored at once only
        // when turned off; turning it on runs the probe first.
        switch (buttonView.getId()) {
            case R.id.sw_detect_disconnect_signal:
                PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.DetectDisconnectSignal", isChecked);
                break;

            case R.id.sw_native_port:
                if (isChecked) {

                    // Created on the main thread, so work the probe thread posts to it runs back
                    // on the main thread.
                    final Handler handler = new Handler();

                    new Thread() {
                        private void revertSwitch() {
                            // A fragment left meanwhile shows the stored preference when it comes back.
                            if (!isAdded())
                                return;
                            nativePortSwitch.setChecked(false);
                            showOkDialogRes(R.string.error, R.string.msg_native_port_test_failed, null);
                        }

                        @Override
                        public void run() {
                            // check for nat support in kernel
                            boolean isSupported = false;
                            // First probe: the kernel's iptables table list counts as support when
                            // it names a nat table.
                            Pair<String, String> response = CommandExecutor.execute("cat /proc/net/ip_tables_names");
                            if (response != null && !TextUtils.isEmpty(response.first)) {
                                if (response.first.contains("nat")) {
                                    isSupported = true;
                                }
                            }
                            if (!isSupported) {
                                // let's see if ssh is installed and can interpret a usage output
                                response = CommandExecutor.execute("ssh");
                                // Second probe: running ssh with no arguments counts as support
                                // when the first element of the result is non-null and the second
                                // is empty or contains a usage text.
                                isSupported = response != null && response.first != null && (TextUtils.isEmpty(response.second) || response.second.contains("usage:"));
                                if (!isSupported) {
                                    // When revertSwitch unchecks the switch, onCheckedChanged
                                    // fires again with false, which stores false for the native
                                    // port. So a failed probe ends with the switch off and the
                                    // preference off, provided the fragment is still added.
                                    handler.post(this::revertSwitch);
                                }
                            }
                            if (isSupported) {
                                // Uses the application context because the fragment may be
                                // detached by the time the probe finishes. While the probe runs
                                // the switch already shows checked, but the stored preference is
                                // unchanged.
                                PreferenceHelper.putBoolean(mApplication, "garnovan.sshserver.NativeSshPort", true);
                            }
                        }
                    }.start();

                } else {
                    PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.NativeSshPort", false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two help buttons route here; the keep-running and automation rows have their
        // own listeners.
        int id = v.getId();

        switch(id) {
            case R.id.ib_native_port: showOkDialogRes(R.string.app_name, R.string.msg_native_port_help, null); break;
            case R.id.ib_guide_disconnect:
                new HelpWebViewDialog().show(mFragmentManager, HelpWebViewDialog.class.getName());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLogger.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        homeLayout = view.findViewById(R.id.home_layout);

        powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);

        portEdit = view.findViewById(R.id.edt_port);
        String portString = getString(R.string.default_port);
        // A stored port of -1 means none was saved, so the default port string from resources is
        // shown instead.
        int port = PreferenceHelper.getInt(getContext(), "garnovan.sshserver.SshPort", -1);
        if (port != -1) {
            portString = String.valueOf(port);
        }
        portEdit.setText(portString);

        idleTimeoutEdit = view.findViewById(R.id.edt_idle_timeout);
        int defaultTimeout = getResources().getInteger(R.integer.default_idle_timeout);
        int timeout = PreferenceHelper.getInt(getContext(), "garnovan.sshserver.FtpServerTimeout", defaultTimeout);
        idleTimeoutEdit.setText(String.valueOf(timeout));

        statusText = view.findViewById(R.id.tv_service_status);
        addressContainer = view.findViewById(R.id.tv_service_bind_addresses);
        powerButton = view.findViewById(R.id.btn_service_power);
        powerButton.setOnClickListener(this::togglePower);
        sessionList = view.findViewById(R.id.rv_active_sessions);
        RecyclerView.LayoutManager sessionLayoutManager = new LinearLayoutManager(mActivity);
        sessionList.setLayoutManager(sessionLayoutManager);
        // The adapter starts with the tracker's current sessions, and later changes arrive through
        // the session callbacks.
        sessionAdapter = new SessionAdapter(mActivity, SessionTracker.getInstance().getSessions());
        sessionList.setAdapter(sessionAdapter);

        // register as listener
        SessionTracker.getInstance().addListener(this);

        AppCompatImageButton nativePortHelp = view.findViewById(R.id.ib_native_port);
        nativePortHelp.setOnClickListener(this);
        nativePortSwitch = view.findViewById(R.id.sw_native_port);
        // Each switch is set from its preference before its listener is attached, so loading the
        // screen neither stores anything nor starts a probe.
        nativePortSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.NativeSshPort", false));
        nativePortSwitch.setOnCheckedChangeListener(this);

        AppCompatImageButton helpBtn = view.findViewById(R.id.ib_guide_disconnect);
        helpBtn.setOnClickListener(this);
        // The disconnect guide button is hidden when the activity asks for help to be hidden.
        if (((MainActivity) mActivity).shouldHideHelp()) {
            helpBtn.setVisibility(View.GONE);
        }

        detectDisconnectSwitch = view.findViewById(R.id.sw_detect_disconnect_signal);
        detectDisconnectSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.DetectDisconnectSignal", true));
        detectDisconnectSwitch.setOnCheckedChangeListener(this);

        keepRunningWarning = view.findViewById(R.id.image_view_keep_server_running_warning);
        View layoutKeepRunning = view.findViewById(R.id.view_group_keep_server_running);
        View btnKeepRunning = view.findViewById(R.id.image_button_keep_server_running);
        btnKeepRunning.setOnClickListener(b -> forwardClick(layoutKeepRunning, b));
        layoutKeepRunning.setOnClickListener(this::showKeepRunningInfo);

        automationWarning = view.findViewById(R.id.image_view_automation_warning);
        View layoutAutomation = view.findViewById(R.id.view_group_automation_more_settings);
        View btnAutomation = view.findViewById(R.id.image_button_automation_more_settings);
        btnAutomation.setOnClickListener(b -> forwardClickOn(layoutAutomation, b));
        layoutAutomation.setOnClickListener(this::showAutomationSettings);

        // Register the status listener
        ((MainApplication) mApplication).addListener(this);

        // updateUi runs before autoStartServer so the button and fields show the current state
        // before any automatic click.
        updateUi();

        autoStartServer();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The registrations made in onCreateView and onServiceStateChanged are removed here, so
        // their callbacks stop once the view is gone.
        super.onDestroyView();
        // unregister as service listener
        ((MainApplication) mApplication).removeListener(this);
        SshService service = ((MainApplication) mApplication).getSshService();
        if (service != null) {
            service.removeListener(this);
        }
        SessionTracker.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Where isAtMost reports a release up to LOLLIPOP_MR1, the exemption check is skipped and
        // counted as granted, since isIgnoringBatteryOptimizations exists only from API 23.
        // Otherwise the keep-running warning shows until the hard-coded package is exempt.
        boolean atMostLollipop = AndroidVersion.isAtMost(Build.VERSION_CODES.LOLLIPOP_MR1);
        boolean granted = atMostLollipop || powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver.tv");
        keepRunningWarning.setVisibility(granted ? View.GONE : View.VISIBLE);

        boolean atMostAndroidR = AndroidVersion.isAtMost(Build.VERSION_CODES.R);
        // Either the exemption or isAtMost(R) hides the automation warning, so it shows only when
        // neither holds.
        granted = granted || atMostAndroidR;
        automationWarning.setVisibility(granted ? View.GONE : View.VISIBLE);
    }

    ///////////////////////////////////////////////////////////////////
    /// Service Listener
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onServerStateChanged(boolean running, String message) {
        // A message is shown only when the server went down and the service supplied one; a start
        // shows nothing.
        updateUi();
        if (!running && message != null) {
            showShortToast(message);
        }
    }
}
