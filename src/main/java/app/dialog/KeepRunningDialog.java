package app.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnovan.android.sshserver.tv.R;

/**
 * Explains why the app needs to be exempt from battery optimization to keep the server running in
 * the background, and opens the system screen where the user can grant that.
 */
public class KeepRunningDialog extends BaseDialogFragment {

    private void openBatteryOptimizationSettings(View v) {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            dismiss();
        } catch (ActivityNotFoundException e) {
            // Some devices, TVs among them, have no such screen.
            createAlertDialog(R.string.app_name, R.string.msg_unable_to_open_white_list_settings, null);
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_keep_running, container, false);
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean granted = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        TextView statusView = view.findViewById(R.id.tv_keep_running_status);
        statusView.setText(granted ? R.string.keep_running_granted : R.string.keep_running_not_granted);
        view.findViewById(R.id.button_keep_running_open_settings).setOnClickListener(this::openBatteryOptimizationSettings);
        view.findViewById(R.id.button_keep_running_close).setOnClickListener(this::onCloseClicked);
        return view;
    }
}
