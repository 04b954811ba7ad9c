package hostinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.filepicker.BaseDialogFragment;

import net.garnovan.android.sshserver.tv.R;

/**
 * Shows how to reach the server at one address: the ssh, sftp and scp command lines and the URL
 * for file managers. Takes the address as arguments "HOST" (String) and "PORT" (int).
 */
public class HostInfoDialog extends BaseDialogFragment {

    private void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_host_info, container, false);
        // requireArguments throws when no arguments were set; a missing HOST then reads as null
        // and a missing PORT as 0.
        Bundle args = requireArguments();
        String host = args.getString("HOST");
        // Every text below fills this same host and port into its own format string.
        int port = args.getInt("PORT");
        ((TextView) view.findViewById(R.id.tv_host_info_address)).setText(getString(R.string.host_schema, host, port));
        ((TextView) view.findViewById(R.id.tv_host_info_ssh)).setText(getString(R.string.host_info_ssh_command, host, port));
        ((TextView) view.findViewById(R.id.tv_host_info_sftp)).setText(getString(R.string.host_info_sftp_command, host, port));
        ((TextView) view.findViewById(R.id.tv_host_info_scp)).setText(getString(R.string.host_info_scp_command, host, port));
        ((TextView) view.findViewById(R.id.tv_host_info_url)).setText(getString(R.string.host_sftp_schema, host, port));
        // The dialog has its own close button, which only dismisses it.
        view.findViewById(R.id.button_host_info_close).setOnClickListener(this::onCloseClicked);
        return view;
    }
}
