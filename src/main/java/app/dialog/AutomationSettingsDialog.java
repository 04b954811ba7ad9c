/*
 * Bottom-sheet settings dialog that sets when the server service starts on its own, along with
 * wake lock, night mode and host key choices. onCreateView first takes the host activity. Each
 * bind method then loads a stored value into its widget and attaches a listener that writes
 * changes back through PreferenceHelper under a fixed key. The Wi-Fi start switch takes the
 * longest path: it may need a location permission, whose answer comes back through
 * permissionLauncher to onLocationPermissionResult. Help and info buttons open alert dialogs, a
 * chooser of auto-start settings screens, or separate setup dialogs.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import util.AndroidVersion;
import util.PreferenceHelper;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

import storage.ThemeOption;

import torrilix.WifiDetectionSetupFragment;

import xb.Connection;

import settings.PrefKeys;
import util.StorageUtils;

import app.ui.adapter.HostKeyAdapter;
import app.ui.adapter.NightModeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutomationSettingsDialog extends BaseDialogFragment {
    /**
     * Night mode choices in spinner order; bindNightModeSpinner appends four entries, and a
     * spinner position indexes this list.
     */
    private final List<ThemeOption> nightModeItems = new ArrayList<>();
    /**
     * Most recent toast, kept so that showToast can cancel it before showing the next one.
     */
    private Toast lastToast;
    /**
     * Set in onCreateView from the host activity, which must be a Connection and, for the
     * auto-start and settings helpers, also a MainActivity; every handler below reads it, so none
     * may run before onCreateView.
     */
    Connection hostActivity;
    /**
     * Registered in bindWifiSwitch; onWifiDetectedToggled launches it with a location permission,
     * and the answer goes to onLocationPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    private void onBackNavigationClick(View v) {
        dismiss();
    }

    /* Settings listener */
    private void onPowerConnectedToggled(CompoundButton compoundButton, boolean checked) {
        PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.StartOnPowerConnected", checked);
    }

    private void onPowerDisconnectedToggled(CompoundButton compoundButton, boolean checked) {
        PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.StartOnPowerDisconnected", checked);
    }

    private void onAppStartToggled(CompoundButton compoundButton, boolean checked) {
        PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.StartOnAppStarts", checked);
    }

    /**
     * Stores the switch state first, then passes the same value to SshService as an extra through
     * the application's startSshService.
     */
    private void onWakeLockToggled(CompoundButton compoundButton, boolean checked) {
        PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.WakeLock", checked);
        // A running server takes or releases its wake lock at once.
        Intent intent = new Intent(hostActivity, SshService.class);
        intent.putExtra("Event.WakeLockSettingChanged", checked);
        ((MainApplication) hostActivity.getApplication()).startSshService(intent);
    }

    /**
     * Positive action of the power restrictions dialog. With one settings screen it is opened
     * directly. With several, OpenIntentsDialog lets the user pick one, titled with the boot
     * setting label; for example, a map of three intents shows a three-item grid. With none,
     * nothing happens.
     */
    private void showAutoStartChooser(DialogInterface dialog, int which) {
        Map<Intent, ResolveInfo> settingsIntentMap = ((MainActivity) hostActivity).getAutoStartSettingsIntents();
        if (settingsIntentMap.size() == 1) {
            Intent intent = settingsIntentMap.keySet().iterator().next();
            startActivity(intent);
        } else if (settingsIntentMap.size() > 1) {
            OpenIntentsDialog chooserDialog = OpenIntentsDialog.newInstance(
                    getString(R.string.setting_automatically_start_on_boot),
                    settingsIntentMap);
            // Shown on the child fragment manager, so the chooser belongs to this dialog.
            chooserDialog.show(getChildFragmentManager(), OpenIntentsDialog.class.getName());
        }
    }

    /**
     * Only the OK button goes on to showAutoStartChooser; cancel just closes the explanation.
     */
    private void showPowerRestrictionsInfo(View v) {
        createDialog(R.string.app_name, getString(R.string.msg_power_management_restrictions),
                android.R.string.ok, this::showAutoStartChooser, android.R.string.cancel, null);
    }

    private void onBootToggled(CompoundButton compoundButton, boolean checked) {
        PreferenceHelper.putBoolean(getContext(), "garnovan.sshserver.StartOnBoot", checked);
    }

    private void openAppSettings(View view) {
        // Open application settings.
        ((MainActivity) hostActivity).openApplicationSettings();
    }

    /**
     * DialogInterface form of openAppSettings, used as the OK action of the alert shown in TV mode
     * or when there is no view.
     */
    private void onOpenSettingsClicked(DialogInterface dialog, int which) {
        // Open application settings.
        ((MainActivity) hostActivity).openApplicationSettings();
    }

    /**
     * Only turning the switch on can need a permission. Below P the key is stored at once. On P,
     * coarse location must be granted first, and on Q or later, fine location. If it is already
     * granted, true is stored. If a rationale is due, a message with a settings action is shown
     * and the switch is unchecked. Otherwise the system request is launched, and the key stays
     * unwritten until onLocationPermissionResult runs.
     */
    private void onWifiDetectedToggled(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            // Going to check location permission first.
            // and show rationale if required.
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.P)) {
                String permission;
                if (AndroidVersion.isAtLeast(Build.VERSION_CODES.Q)) {
                    permission = Manifest.permission.ACCESS_FINE_LOCATION;
                } else {
                    permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                }
                int permissionGranted = ContextCompat.checkSelfPermission(hostActivity, permission);
                if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        View mView = getView();
                        // TV mode, or a call made before the view exists, gets the alert dialog
                        // instead of a snackbar.
                        if (mView != null && !hostActivity.isTvMode()) {
                            Snackbar settingsSnackBar = Snackbar.make(mView,
                                    R.string.msg_never_ask_access_coarse_location_permission, Snackbar.LENGTH_LONG
                            );
                            settingsSnackBar.setAction(R.string.msg_default_open_application_settings,
                                    this::openAppSettings);
                            settingsSnackBar.show();
                        } else {
                            createAlertDialog(R.string.app_name, R.string.msg_never_ask_access_coarse_location_permission,
                                    this::onOpenSettingsClicked);
                        }
                        // Unchecking runs this same listener again with checked false, which
                        // stores false for the Wi-Fi start key.
                        compoundButton.setChecked(false);
                    } else {
                        permissionLauncher.launch(permission);
                    }
                } else {
                    PreferenceHelper.putBoolean(getContext(), PrefKeys.WIFI_START_ENABLED, true);
                }
            } else {
                PreferenceHelper.putBoolean(getContext(), PrefKeys.WIFI_START_ENABLED, true);
            }
        } else {
            PreferenceHelper.putBoolean(getContext(), PrefKeys.WIFI_START_ENABLED, false);
        }
    }

    private void onLocationPermissionResult(Boolean granted) {
        // On denial the preference is left unchanged, the switch is turned back off and the user is
        // told by a toast.
        if (granted) {
            PreferenceHelper.putBoolean(getContext(), PrefKeys.WIFI_START_ENABLED, true);
        } else {
            // setChecked(false) runs onWifiDetectedToggled, which stores false; the null check
            // covers an answer that arrives after the view is gone.
            if (getView() != null) {
                ((CompoundButton) getView().findViewById(R.id.sw_auto_start_on_wifi_detected)).setChecked(false);
            }
            // Inform message showed for rejected permission
            showToast(R.string.msg_request_access_coarse_location_permission,
                    Toast.LENGTH_LONG);
        }
    }

    private void showWifiHelp(View v) {
        // The help button is hidden below P (see bindWifiSwitch), so the else branch serves Q and
        // later.
        if (AndroidVersion.isExactly(Build.VERSION_CODES.P)) {
            createAlertDialog(R.string.app_name, R.string.auto_start_on_wifi_help_p, null);
        } else {
            createAlertDialog(R.string.app_name, R.string.auto_start_on_wifi_help_q, null);
        }
    }

    private void showWifiDetectedInfo(View v) {
        WifiDetectionSetupFragment assistantDialog = new WifiDetectionSetupFragment();
        assistantDialog.show(getChildFragmentManager(), WifiDetectionSetupFragment.class.getName());
    }

    /**
     * The assistant goes on the activity's fragment manager rather than the child one, so it stays
     * open when this dialog is dismissed right after.
     */
    private void showBatteryOptimizationDialog(View v)  {
        // Show assistant dialog
        KeepRunningDialog assistantDialog = new KeepRunningDialog();
        assistantDialog.show(hostActivity.getSupportFragmentManager(), KeepRunningDialog.class.getName());
        dismiss();
    }

    private void showHostKeyHelp(View v) {
        createAlertDialog(R.string.app_name, R.string.msg_host_key_help, null);
    }



    /**
     * Binding data to UI.
     */
    private void bindAppStartSwitch(View v) {
        SwitchMaterial autoStartSwitch = v.findViewById(R.id.sw_auto_start_on_app_start);
        autoStartSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.StartOnAppStarts"));
        // The stored value is set before the listener is attached, so loading it writes nothing
        // back; the other switches in this dialog follow the same order.
        autoStartSwitch.setOnCheckedChangeListener(this::onAppStartToggled);
    }

    private void bindBootSwitch(View v) {
        AppCompatImageButton helpButton = v.findViewById(R.id.ib_auto_start_on_boot);
        helpButton.setOnClickListener(this::showPowerRestrictionsInfo);
        // The help button appears only when at least one auto-start settings screen exists, so
        // showAutoStartChooser is reached from here with a non-empty map.
        helpButton.setVisibility(((MainActivity)hostActivity).getAutoStartSettingsIntents().isEmpty()
                ? View.GONE
                : View.VISIBLE);
        // Automatically start service on boot completed.
        SwitchMaterial autoStartSwitch = v.findViewById(R.id.sw_auto_start_on_boot);
        autoStartSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.StartOnBoot"));
        autoStartSwitch.setOnCheckedChangeListener(this::onBootToggled);
    }

    private void bindWifiSwitch(View v)  {
        // Automatically start service on wifi detected.
        // Help info
        View helpTextView = v.findViewById(R.id.iv_auto_start_on_wifi_help);
        helpTextView.setOnClickListener(this::showWifiHelp);
        // Setup help info for wifi detected start service option.
        if (!AndroidVersion.isAtLeast(Build.VERSION_CODES.P)) {
            helpTextView.setVisibility(View.GONE);
        }
        AppCompatImageButton infoButton = v.findViewById(R.id.ib_auto_start_on_wifi_detected);
        infoButton.setOnClickListener(this::showWifiDetectedInfo);
        SwitchMaterial wifiDetectedSwitch = v.findViewById(R.id.sw_auto_start_on_wifi_detected);
        wifiDetectedSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), PrefKeys.WIFI_START_ENABLED));
        wifiDetectedSwitch.setOnCheckedChangeListener(this::onWifiDetectedToggled);
        // Register a request for permission through Activity Result
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);
    }

    private void bindBatteryOptimization(View v) {
        PowerManager powerManager = (PowerManager) v.getContext()
                .getSystemService(Context.POWER_SERVICE);
        // The row shows only above R, and only when the app is not yet exempt from battery
        // optimization; on R or lower, the short-circuit skips the PowerManager query.
        boolean ignoreBatteryOptimization = AndroidVersion.isAtMost(Build.VERSION_CODES.R)
                || powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver.tv");

        int nVisibility = ignoreBatteryOptimization
                ? View.GONE
                : View.VISIBLE;

        v.findViewById(R.id.ll_android_12_battery_optimization).setVisibility(nVisibility);
        v.findViewById(R.id.iv_android_12_battery_optimization).setOnClickListener(this::showBatteryOptimizationDialog);
    }

    private void bindHostKeySpinner(View v) {
        v.findViewById(R.id.iv_host_key_help).setOnClickListener(this::showHostKeyHelp);
        // Falls back to the ECDSA-256 key file name when nothing is stored.
        String hostKeyFilename = PreferenceHelper.getString(
                requireContext(),
                "garnovan.sshserver.HostKeyFilename",
                "ecdsa256_key.pem");
        // Pairs of key file name and display label; the spinner shows the labels, and a label
        // leads back to its file name.
        final List<Pair<String, String>> hostKeySource = new ArrayList<>();
        hostKeySource.add(new Pair<>("sshdserver_ca_cert.pub", getString(R.string.host_key_rsa)));
        hostKeySource.add(new Pair<>("ecdsa256_key.pem", getString(R.string.host_key_ecdsa256)));
        // The third entry is offered only while it is the stored choice, so after another key is
        // picked it is missing the next time the view is built.
        if ("ecdsa384_key_fix.pem".equals(hostKeyFilename))
            hostKeySource.add(new Pair<>("ecdsa384_key_fix.pem", getString(R.string.host_key_ecdsa384)));

        List<String> hostKeyTypes = new ArrayList<>();
        for(Pair<String, String> source: hostKeySource) {
            hostKeyTypes.add(source.second);
        }

        Spinner hostKeySpinner = v.findViewById(R.id.spinner_host_key);
        HostKeyAdapter hostKeyAdapter = new HostKeyAdapter(hostActivity, hostKeyTypes);
        // Attached before the adapter and selection are set, so the selection made below may run
        // it too; it finds the first pair whose label equals the chosen item and stores that
        // pair's file name.
        hostKeySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = hostKeyAdapter.getItem(position);
                if (value != null) {
                    for(Pair<String, String> source: hostKeySource) {
                        if (source.second.equals(value)) {
                            PreferenceHelper.putString(requireContext(), "garnovan.sshserver.HostKeyFilename", source.first);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        hostKeySpinner.setAdapter(hostKeyAdapter);

        // Selects the stored file; for example, ecdsa256_key.pem sits at index 1. A stored name
        // not in the list leaves the spinner's default selection.
        for(int i=0; i< hostKeySource.size(); i++) {
            Pair<String, String> source = hostKeySource.get(i);
            if (source.first.equals(hostKeyFilename)) {
                hostKeySpinner.setSelection(i);
                break;
            }
        }
    }

    private void bindNightModeSpinner(View v) {
        // Each option holds a label, the enum mode that gets stored, and the AppCompatDelegate
        // constant applied at runtime.
        nightModeItems.add(new ThemeOption(getString(R.string.night_mode_follow_system), ThemeOption.NightMode.FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        nightModeItems.add(new ThemeOption(getString(R.string.night_mode_auto_battery), ThemeOption.NightMode.AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY));
        nightModeItems.add(new ThemeOption(getString(R.string.night_mode_not_night), ThemeOption.NightMode.NOT_NIGHT, AppCompatDelegate.MODE_NIGHT_NO));
        nightModeItems.add(new ThemeOption(getString(R.string.night_mode_night), ThemeOption.NightMode.NIGHT, AppCompatDelegate.MODE_NIGHT_YES));

        Spinner nightModeSpinner = v.findViewById(R.id.spinner_night_mode);
        NightModeAdapter nightModeAdapter = new NightModeAdapter(hostActivity, nightModeItems);
        nightModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ThemeOption option = nightModeAdapter.getItem(position);
                if (option != null) {
                    // The enum ordinal is stored, so stored numbers depend on NightMode's
                    // declaration order; the AppCompatDelegate constant is applied at once.
                    PreferenceHelper.putInt(requireContext(), "Pref.NightMode", option.mode.ordinal());
                    AppCompatDelegate.setDefaultNightMode(option.position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        nightModeSpinner.setAdapter(nightModeAdapter);

        // Selects the entry whose mode matches the stored one; if none matches, no selection is
        // set here.
        ThemeOption.NightMode currentNightMode = StorageUtils.getNightMode(getContext());
        for(int i=0; i< nightModeItems.size(); i++) {
            if (nightModeItems.get(i).mode == currentNightMode) {
                nightModeSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Two-button dialog on the host activity, shown immediately and returned; a null listener lets
     * that button just close it.
     */
    public AlertDialog createDialog(int titleResId, String message,
                                    int positiveResId, DialogInterface.OnClickListener positiveListener,
                                    int negativeResId, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(hostActivity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(positiveResId, positiveListener)
                .setNegativeButton(negativeResId, negativeListener)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_automation_more_settings, container, false);
        // Must come before the bind calls, because they and the listeners they attach all use
        // hostActivity.
        hostActivity = (Connection) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setSubtitle(R.string.setting_automation_more_settings);
        // Only TV mode gets a back arrow, which dismisses the dialog.
        if (hostActivity.isTvMode()) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(this::onBackNavigationClick);
        }
        bindBatteryOptimization(view);
        bindWifiSwitch(view);
        bindAppStartSwitch(view);
        bindBootSwitch(view);
        bindNightModeSpinner(view);
        bindHostKeySpinner(view);
        SwitchMaterial powerConnectedSwitch = view.findViewById(R.id.sw_auto_start_on_power_connected);
        powerConnectedSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.StartOnPowerConnected"));
        powerConnectedSwitch.setOnCheckedChangeListener(this::onPowerConnectedToggled);
        SwitchMaterial powerDisconnectedSwitch = view.findViewById(R.id.sw_auto_stop_on_power_disconnected);
        powerDisconnectedSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.StartOnPowerDisconnected"));
        powerDisconnectedSwitch.setOnCheckedChangeListener(this::onPowerDisconnectedToggled);
        SwitchMaterial wakeLockSwitch = view.findViewById(R.id.sw_wake_lock);
        wakeLockSwitch.setChecked(PreferenceHelper.getBoolean(getContext(), "garnovan.sshserver.WakeLock"));
        wakeLockSwitch.setOnCheckedChangeListener(this::onWakeLockToggled);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // Opens the bottom sheet fully expanded rather than at its peek height.
        if (dialog instanceof BottomSheetDialog) {
            ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public AlertDialog createAlertDialog(int titleResId, @StringRes int messageResId, DialogInterface.OnClickListener listener) {
        // Resolves the string resource and delegates to the String overload.
        return createAlertDialog(titleResId, getString(messageResId), listener);
    }

    @Override
    public AlertDialog createAlertDialog(int titleResId, String message, DialogInterface.OnClickListener listener) {
        // Dialog with a single OK button on the host activity, shown at once and returned.
        return new AlertDialog.Builder(hostActivity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    @Override
    protected void showToast(@StringRes int resId, int duration) {
        showToast(hostActivity.getString(resId), duration);
    }

    @Override
    protected void showToast(String text, int duration) {
        // Cancelling the previous toast stops messages from queueing one after another.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(hostActivity, text, duration);
        lastToast.show();
    }
}
