/*
 * Bottom sheet grid of the activities that can handle given intents; tapping one starts its intent
 * and closes the sheet. The intent-to-ResolveInfo map comes from newInstance. Its keys and values
 * are also saved in the arguments as two parallel lists, so a recreated fragment rebuilds the map
 * in the same order. When the sheet shows, a BottomSheetStateListener keeps it from being dragged
 * closed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garnovan.android.sshserver.tv.R;

import adapters.ResolveInfoAdapter;

public class OpenIntentsDialog extends BottomSheetDialogFragment {
    /**
     * The map's iteration order fixes both the grid order and which intent a tapped position
     * starts, so the two stay in step.
     */
    private Map<Intent, ResolveInfo> resolveInfos;
    @Nullable
    private String message;
    @Nullable
    private Intent fallbackIntent = null;

    private void onIntentItemClick(View rootView, AdapterView parent, View view, int position, long id) {
        // The position indexes the map's key order, the same order used for the grid values in
        // onCreateView.
        Intent invokeIntent = resolveInfos.keySet().toArray(new Intent[0])[position];
        try {
            startActivity(invokeIntent);
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_unable_to_open_white_list_settings)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            if (fallbackIntent != null) {
                try {
                    startActivity(fallbackIntent);
                } catch (Exception e1) {
                    alertDialog.show();
                }
            } else
                alertDialog.show();
        }
        // Dismissed whether or not an activity was started.
        dismiss();
    }

   /**
     * Prevent the closing gesture while the dialog shown.
     * @param dialog is a dialog interface.
     */
    private void onSheetShown(DialogInterface dialog) {
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheetLayout = bottomSheetDialog
                    .findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior
                        .from(bottomSheetLayout);
                behavior.addBottomSheetCallback(new BottomSheetStateListener(this, dialog, behavior));
            }
        }
    }

    /**
     * Both values are kept in plain fields and in the arguments, from which a fragment that the
     * system recreates takes them again.
     */
    public static OpenIntentsDialog newInstance(@Nullable String message, @NonNull Map<Intent, ResolveInfo> intentResolveInfoMap) {
        OpenIntentsDialog openIntentsDialog = new OpenIntentsDialog();
        openIntentsDialog.message= message;
        openIntentsDialog.resolveInfos = intentResolveInfoMap;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putParcelableArrayList("intents", new ArrayList<>(intentResolveInfoMap.keySet()));
        args.putParcelableArrayList("resolveInfos", new ArrayList<>(intentResolveInfoMap.values()));
        openIntentsDialog.setArguments(args);
        return openIntentsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_open_intents, container, false);
        // After recreation the fields are null, so the message is reread and intents and infos are
        // paired by index into a LinkedHashMap that keeps their saved order.
        if (resolveInfos == null) {
            message = requireArguments().getString("message");
            List<Intent> intents = requireArguments().getParcelableArrayList("intents");
            List<ResolveInfo> infos = requireArguments().getParcelableArrayList("resolveInfos");
            resolveInfos = new LinkedHashMap<>();
            for (int i = 0; i < intents.size(); i++) {
                resolveInfos.put(intents.get(i), infos.get(i));
            }
        }

        // Subtitle
        TextView subtitle = view.findViewById(R.id.tv_open_intents);
        // A null message hides the subtitle.
        if (message != null) {
            subtitle.setText(message);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        // Build Intents Grid View
        GridView gridView = view.findViewById(R.id.grid_view_open_intents);
        gridView.setAdapter(new ResolveInfoAdapter(inflater.getContext(), resolveInfos.values().toArray(new ResolveInfo[resolveInfos.size()])));
        gridView.setOnItemClickListener((parent, view1, position, id) -> this.onIntentItemClick(view, parent, view1, position, id));

        // Set listener after show
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Attaching waits until the dialog shows; onSheetShown then looks up the bottom sheet
            // view and adds the callback.
            dialog.setOnShowListener(this::onSheetShown);
        }
        return view;
    }
}
