/*
 * Dialog that lists version history entries, parsed from a string array resource, newest first in
 * a RecyclerView. The first line of each array item is the version and the remaining lines are its
 * notes. Items with a blank first line, or that throw while being parsed, are skipped.
 */
package app.dialog;

import decoration.DividerItemDecoration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filepicker.BaseDialogFragment;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import net.garnovan.android.sshserver.tv.R;

import storage.Credentials;

import app.ui.adapter.VersionHistoryAdapter;

public class VersionHistoryDialog extends BaseDialogFragment {

    /**
     * Parsed entries as Credentials pairs of version and content, handed to the adapter.
     */
    private List<Credentials> versionHistories = new ArrayList<>();

    private void onNavigationClick(View v) {
        // dismissAllowingStateLoss lets the back arrow close the dialog even after its state has
        // been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        logger.debug("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_version_history, container, false);
        MaterialToolbar mMaterialToolbar = view.findViewById(R.id.fragment_dialog_save_profile_toolbar);
        mMaterialToolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Setup view
        Resources res = getResources();

        String[] versionStringArray = res.getStringArray(R.array.version_histories);
        // A view made again by the same dialog starts from an empty list.
        versionHistories.clear();
        // Walks the array from its end, so the last resource item is listed first.
        for (int i = versionStringArray.length - 1; i >= 0; i--) {
            String line = versionStringArray[i];
            try {
                // For example, "1.2\n  Item A\n  Item B" gives version 1.2; the content is
                // everything after that first line, trimmed, with each newline plus its following
                // whitespace collapsed to a single newline.
                String[] lines = line.split("[\\n]+");
                String version = lines[0].trim();
                if (TextUtils.isEmpty(version))
                    continue;
                String content = line.substring(lines[0].length())
                        .trim()
                        .replaceAll("\\n[\\s]+", "\\\n");
                logger.debug("Line version: " + version + ", content: " + content);
                versionHistories.add(
                        new Credentials(version, content));
            } catch (Exception e) {
                logger.debug("Error when parsing version: " + e);
            }
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_version_history);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity));
        VersionHistoryAdapter adapter = new VersionHistoryAdapter(activity, versionHistories);
        recyclerView.setAdapter(adapter);
        return view;
    }

}
