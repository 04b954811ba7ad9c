/*
 * Lists one directory's entries, or the storage volumes when the path is empty, and tracks
 * checkbox selection over them for a file picker. loadDirectory sets currentPath, shows a progress
 * dialog and starts LoadFilesTask, which filters, lists and sorts the entries off the main thread.
 * Its onPostExecute then swaps in the new list, resets the select-all state and reports the folder
 * name and selection to the two listeners. enterDirectory pushes the caller's scroll position onto
 * pathHistory and navigateUp pops it into savedScrollPosition, so callers should restore scrolling
 * from getScrollPosition after an upward load. Checkbox changes recompute the tri-state selection
 * through updateSelectionState, while setSelectionState applies select-all or select-none in bulk.
 */
package xb;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import model.PickType;
import model.PickerFile;
import model.SelectState;
import model.SelectionMode;

import logging.LogFactory;

import app.events.ListUpdateListener;
import app.events.SelectionChangeListener;

import util.DeviceUtils;
import kc.StorageVolumes;
import kc.StorageVolumes.StorageVolume;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder>
{
    private static final String TAG = FileBrowserAdapter.class.getSimpleName();

    /**
     * Computed once when the class loads; it is the fallback root and the starting currentPath.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    private static final int layoutResId = LayoutIds.fileBrowserItem;

    private SelectionChangeListener selectionListener;
    /**
     * Replaced wholesale by each finished load; until then it still holds the previous directory's
     * entries.
     */
    private List<PickerFile> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private ListUpdateListener pathListener;
    private ProgressDialog progressDialog;
    private List<StorageVolume> storageVolumes;
    // scroll positions of the parent folders, restored when navigating up
    private List<Integer> pathHistory;
    private Context context;
    private Logger logger;
    /**
     * Decoded once in initComponents and shared by every bound row.
     */
    private Bitmap folderIcon, fileIcon, storageIcon;
    /**
     * The index SortDialog writes: 0 or unknown sorts by name ascending, 1 by name descending, 2
     * and 3 by date ascending and descending, 4 and 5 by size ascending and descending.
     */
    private int sortMode;

    /**
     * Written by the last LoadFilesTask: reset in onPreExecute, then set while entries are listed.
     */
    private boolean hasFiles = false, hasDirectories = false;
    /**
     * Cleared only for the length of setSelectionState so per-item changes do not report partial
     * states.
     */
    private boolean selectionNotifyEnabled;
    private SelectionMode selectionMode = SelectionMode.NONE;
    private PickType selectableType = PickType.NONE;
    private SelectState selectAllState = SelectState.SELECT_NONE;
    private final LayoutInflater inflater;
    private boolean showSelectionMark = false;
    /**
     * Restored from pathHistory by navigateUp, or 0 when there is no saved entry.
     */
    private int savedScrollPosition = 0;
    private int iconSize, itemPadding;
    /**
     * The value -1 means no tint: rows bound while it holds clear their icon's color filter.
     */
    private int tintColor = -1;
    private boolean rootMode = false;

    // current path and root path, both start at the external storage path
    private String currentPath, rootPath;

    /**
     * The rootMode flag: with exactly one storage volume it keeps the root at the
     * empty path, which lists volumes, rather than inside that volume.
     */
    public FileBrowserAdapter(Context context, SelectionMode selectionMode, PickType selectType,
        boolean rootMode, ListUpdateListener pathListener, SelectionChangeListener selectionListener)
    {
        // Only rootPath is replaced later, by initComponents; currentPath keeps the external
        // storage path until the first loadDirectory.
        pathHistory = new ArrayList<>();
        currentPath = externalStoragePath;
        this.rootPath = externalStoragePath;
        selectionNotifyEnabled = true;
        this.context = context;
        inflater = LayoutInflater.from(context);

        this.selectionMode = selectionMode;
        this.selectableType = selectType;
        this.rootMode = rootMode;
        this.pathListener = pathListener;
        this.selectionListener = selectionListener;

        // Must run last because getInitialPath reads rootMode, which is assigned just above.
        initComponents();
    }

    /**
     * Recomputes the tri-state select-all value and reports it to selectionListener. It only runs
     * when directories are selectable (in any mode) or when multiple selection has a selectable
     * type, and never while selectionNotifyEnabled is false. Items whose kind does not match
     * selectableType are ignored, so with FILE selectable, two selected files plus one unselected
     * folder give SELECT_ALL.
     */
    private void updateSelectionState()
    {
        if ((selectableType == PickType.DIR ||
                (selectionMode == SelectionMode.MULTIPLE && selectableType != PickType.NONE)) &&
                selectionNotifyEnabled) {
            boolean hasSelectedItem = false;
            boolean hasUnselectedItem = false;
            for (PickerFile item : items) {
                if (item.isSelected()) {
                    if (!hasSelectedItem) {
                        logger.debug("Contain selected file!");
                        hasSelectedItem = true;
                    }
                }
                else if (!hasUnselectedItem && ((item.isFile() && selectableType == PickType.FILE) || ((item.isStorage() || item.isDirectory())
                        && selectableType == PickType.DIR)))
                {
                    logger.debug("Contain unselected file!");
                    hasUnselectedItem = true;
                }
                // Once both a selected and an unselected item are seen, the answer is
                // SELECT_NOT_ALL and the rest of the scan cannot change it.
                if (hasSelectedItem && hasUnselectedItem) {
                    break;
                }
            }
            // No selected item gives SELECT_NONE even if the list is empty.
            selectAllState = SelectState.SELECT_NONE;
            if (hasSelectedItem) {
                selectAllState = hasUnselectedItem ? SelectState.SELECT_NOT_ALL : SelectState.SELECT_ALL;
            }
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectAllState);
            }
        }
    }

    /**
     * With no volumes it returns the external storage path. With exactly one volume and rootMode
     * off it returns that volume's path. In every other case (one volume with rootMode on, or two
     * or more volumes) it returns the empty string, which LoadFilesTask treats as the volume list.
     */
    private String getInitialPath()
    {
        String initialPath = "";

        switch (storageVolumes.size()) {
            case 0:
                initialPath = externalStoragePath;
                break;
            case 1:
                if (!rootMode) {
                    StorageVolume volume = storageVolumes.get(0);
                    initialPath = volume != null ? volume.getPath() : externalStoragePath;
                }
                break;
        }
        return initialPath;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void initComponents()
    {
        logger = LogFactory.getLogger(TAG);
        logger.debug("initComponents");
        Configuration config = context.getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? config.locale : config.getLocales().get(0);

        // Icons are decoded at full resource size here; ImageView scaling happens at bind time.
        storageIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.storageIcon);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.folderIcon);
        fileIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.fileIcon);
        // Not cancelable, so the user waits until onPostExecute or onCancelled dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(StringIds.loading));
        iconSize = context.getResources().getDimensionPixelSize(DimenIds.iconSize);
        itemPadding = context.getResources().getDimensionPixelSize(DimenIds.itemPadding);
        // Fetched once per adapter; the volume list, navigateBack and the storage usage rows all
        // read this snapshot.
        storageVolumes = StorageVolumes.getVolumes();
        rootPath = getInitialPath();
        for (StorageVolume volume : storageVolumes) {
            logger.debug("Storage: " + volume.getPath() + ", readOnly: " + volume.isReadOnly() + ", removable: " + volume.isRemovable());
        }
    }

    /**
     * Sorts in place with directories first, then by sortMode, then by name to break ties.
     */
    private void sortItems(List<PickerFile> collection)
    {
        Collections.sort(collection, new Comparator<PickerFile>()
        {
            @Override
            public int compare(PickerFile left, PickerFile right)
            {
                int result = 0;
                try {
                    // New PickerFile objects are made from the paths, so isDirectory asks the file
                    // system on each comparison.
                    File f1 = new PickerFile(left.getPath());
                    File f2 = new PickerFile(right.getPath());

                    boolean isFile = !f1.isDirectory() && !f2.isDirectory();

                    // When exactly one side is a directory it sorts first. For example, a file on
                    // the left against a folder on the right returns 1, placing the folder before
                    // the file.
                    if (!isFile) {
                        if (!f1.isDirectory()) {
                            return f2.isFile() ? -1 : 1;
                        }
                        else if (!f2.isDirectory()) {
                            return !f1.isFile() ? -1 : 1;
                        }
                    }

                    switch (sortMode) {
                        case 1:
                            result = -left.getName().compareToIgnoreCase(right.getName());
                            break;
                        case 0:
                        default:
                            result = left.getName().compareToIgnoreCase(right.getName());
                            break;

                        // Size modes only compare when both sides are files; two folders keep
                        // result 0 and fall through to the name comparison below.
                        case 4:
                            if (isFile) {
                                result = left.getSize() > right.getSize() ? 1
                                    : left.getSize() < right.getSize() ? -1 : 0;
                            }
                            break;
                        // Descending size: left 10 bytes against right 20 bytes gives 1, so the
                        // 20-byte file comes first.
                        case 5:
                            if (isFile) {
                                result = left.getSize() < right.getSize() ? 1
                                    : left.getSize() > right.getSize() ? -1 : 0;
                            }
                            break;

                        // Date modes apply to folders and files alike, using each entry's
                        // last-modified time.
                        case 2:
                            result = Long.compare(left.lastModified(), right.lastModified());
                            break;

                        case 3:
                            result = Long.compare(right.lastModified(), left.lastModified());
                            break;
                    }

                    // Ties on size or date are ordered by name; descending name mode also
                    // reverses this fallback.
                    if (result == 0) {
                        result = left.getName().compareToIgnoreCase(right.getName());
                        if (sortMode == 1) {
                            result *= -1;
                        }
                    }
                } catch (Exception e) {
                    // A failed comparison is only logged and returns whatever result held when it
                    // failed, 0 if that was before the mode switch.
                    logger.error(e);
                }
                return result;
            }
        });
    }

    /**
     * Flips the item's selected flag and, if its row is currently bound, sets the checkbox to
     * match. Changing the checkbox fires the listener installed in onBindViewHolder, which is what
     * runs updateSelectionState. An unbound row therefore changes the flag without recomputing the
     * select-all state.
     */
    public void toggleItemSelection(RecyclerView recyclerView, int position)
    {
        // single item selection mode is handled by checkbox
        if (selectionMode == SelectionMode.MULTIPLE && selectableType != PickType.NONE) {
            PickerFile file = items.get(position);
            if (file != null) {
                file.setSelected(!file.isSelected());
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    CheckBox checkBox = viewHolder.itemView.findViewById(ViewIds.checkBox);
                    if (checkBox != null) {
                        checkBox.setChecked(file.isSelected());
                    }
                }
            }
        }
    }

    /**
     * Meaningful right after navigateUp, which sets it before starting the parent's load.
     */
    public int getScrollPosition()
    {
        return savedScrollPosition;
    }

    public PickerFile getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Builds a new list on each call, skipping null entries, in the current sort order.
     */
    public List<PickerFile> getSelectedItems()
    {
        List<PickerFile> selectedItems = new ArrayList<>();
        for (PickerFile item : items) {
            if (item != null && item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public SelectState getSelectAllState()
    {
        return selectAllState;
    }

    /**
     * The caller's scroll position is pushed so navigateUp can restore it. If the item is not a
     * directory, the task finds nothing to list and the list becomes empty.
     */
    public void enterDirectory(int position, int scrollPos)
    {
        // navigate into the item at the given position
        File file = items.get(position);
        if (file != null) {
            pathHistory.add(scrollPos);
            loadDirectory(file.getPath(), false);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void navigateUp()
    {
        // Does nothing at the root or when currentPath has no parent (for example "/").
        if (!isAtRoot()) {
            // go to parent directory (if any)
            File currentDir = new File(currentPath);
            String parentPath = currentDir.getParent();
            if (parentPath != null) {
                // An empty history, as after goToRoot or when starting below the root, restores to
                // the top of the list.
                if (pathHistory.size() > 0) {
                    savedScrollPosition = pathHistory.remove(pathHistory.size() - 1);
                }
                else {
                    savedScrollPosition = 0;
                }
                loadDirectory(parentPath, true);
            }
        }
    }

    /**
     * Ids are list positions, so an id refers to a different entry after every load or re-sort.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * The fromParent flag reaches the path listener as keepHistory, true only when the caller is
     * navigateUp.
     */
    public void loadDirectory(String path, boolean fromParent)
    {
        logger.debug("path = " + path);
        // Both hooks run before currentPath changes, so overrides still see the previous path.
        resetState();
        onPathChanged();
        // currentPath changes before the task runs, so isAtRoot in onPostExecute already reflects
        // the new path.
        currentPath = path;
        progressDialog.show();
        new LoadFilesTask(fromParent).execute(path);
    }

    public boolean hasDirectories()
    {
        return hasDirectories;
    }

    public boolean hasFiles()
    {
        return hasFiles;
    }

    // we're at root if currentPath equals rootPath
    public boolean isAtRoot()
    {
        // Plain string equality: the empty root matches only the volume list, and a trailing slash
        // makes paths differ.
        return currentPath.equals(rootPath);
    }

    /**
     * Loads with keepHistory false; pathHistory is not touched here.
     */
    public void goToRoot()
    {
        loadDirectory(rootPath, false);
    }

    /**
     * Returns false only at the root, letting the caller handle back itself. It returns true
     * otherwise, even when navigateUp finds no parent.
     */
    public boolean navigateBack()
    {
        boolean navigated = true;
        if (isAtRoot()) {
            navigated = false;
        }
        else {
            // At the top directory of a volume the parent directory is skipped and the root is
            // loaded instead. With several volumes, that root is the volume list.
            boolean isAtInitialDirectory = false;
            for (StorageVolume volume : storageVolumes) {
                if (volume.getPath().equals(currentPath)) {
                    isAtInitialDirectory = true;
                    break;
                }
            }
            if (isAtInitialDirectory) {
                goToRoot();
            }
            else {
                navigateUp();
            }
        }
        return navigated;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final PickerFile item = items.get(position);
        // Stored for the click listener; it is the position at bind time, not re-read on click.
        holder.position = position;
        if (item != null) {
            holder.nameText.setText(item.getDisplayName());
            // Storage rows swap the date and info block for the used/total size label and usage
            // bar.
            holder.infoContainer.setVisibility(item.isStorage() ? View.GONE : View.VISIBLE);
            holder.sizeContainer.setVisibility(item.isStorage() ? View.VISIBLE : View.GONE);
            holder.sizeText.setVisibility(item.isStorage() ? View.VISIBLE : View.GONE);
            String pathLabel = item.getPathLabel();
            if (!TextUtils.isEmpty(pathLabel)) {
                holder.pathText.setText(pathLabel);
                holder.pathContainer.setVisibility(View.VISIBLE);
            }
            else {
                holder.pathContainer.setVisibility(View.GONE);
            }
            holder.dateText.setText(item.getDateLabel());

            // The badge is shown only when marks are enabled; with a badge, the icon below is not
            // reassigned.
            if (showSelectionMark && item.hasBadge()) {
                holder.badgeContainer.setVisibility(View.VISIBLE);
            }
            else {
                holder.badgeContainer.setVisibility(View.GONE);
            }
            // The check area appears only when selection is on and the item's kind matches
            // selectableType, folders and storage counting as DIR.
            boolean checkEnabled = selectionMode != SelectionMode.NONE &&
                ((item.isFile() && selectableType == PickType.FILE)
                    || ((item.isStorage() || item.isDirectory()) && selectableType == PickType.DIR));
            holder.checkArea.setVisibility(checkEnabled ? View.VISIBLE : View.GONE);
            // Tapping the area toggles the checkbox, which in turn fires the checked listener
            // below.
            holder.checkArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });
            // The old listener is removed first because a recycled holder still carries one bound
            // to another item. Without this, setChecked would change that other item's selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    logger.debug("++onCheckedChanged");
                    // Read at event time so the index is current even if the row moved since
                    // binding.
                    int checkPosition = holder.getAdapterPosition();
                    // In single mode every other selected item is cleared and rebound, leaving at
                    // most one selected.
                    if (selectionMode == SelectionMode.SINGLE) {
                        // Single selection mode: clear the other selected items
                        for (int pos = 0; pos < items.size(); pos++) {
                            if (pos != checkPosition) {
                                PickerFile file = items.get(pos);
                                if (file.isSelected()) {
                                    file.setSelected(false);
                                    notifyItemChanged(pos);
                                }
                            }
                        }
                    }
                    item.setSelected(isChecked);
                    // In single mode this only reports when directories are selectable, per the
                    // condition in updateSelectionState.
                    updateSelectionState();
                }
            });
            if (!item.hasBadge()) {
                holder.icon.setImageBitmap(item.isStorage() ? storageIcon : item.isDirectory() ? folderIcon : fileIcon);
                if (tintColor == -1) {
                    holder.icon.clearColorFilter();
                }
                else {
                    holder.icon.setColorFilter(tintColor);
                }
                // Finds the volume matching this row's path and shows its usage; the first match
                // ends the search.
                if (item.isStorage()) {
                    for (StorageVolume volume : storageVolumes) {
                        if (volume.getPath().equals(item.getPath()))
                        {
                            long usedSpace = 0, totalSpace = 0;
                            // If StatFs throws, both sizes stay 0, giving a "0/0" label and a
                            // zero-weight bar.
                            try {
                                StatFs statFs = new StatFs(item.getPath());
                                long availableSpace = statFs.getAvailableBytes();
                                totalSpace = statFs.getTotalBytes();
                                usedSpace = totalSpace - availableSpace;
                            } catch (Exception e) {
                                // leave the sizes at zero
                            }
                            String spaceLabel = String.format("%s/%s",
                                DeviceUtils.formatSize(usedSpace), DeviceUtils.formatSize(totalSpace));
                            holder.sizeText.setText(spaceLabel);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                holder.usageBar.getLayoutParams();
                            // Integer percentage of used space. For example, 48 GB used of 64 GB
                            // gives 100 * 48 / 64 = 75.
                            params.weight = totalSpace == 0 ? 0 : 100 * usedSpace / totalSpace;
                            holder.usageBar.setLayoutParams(params);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without a parent, so the item root's XML layout width and height are not
        // applied against the RecyclerView.
        View listItem = inflater.inflate(layoutResId, null);
        ViewHolder holder = new ViewHolder(listItem);
        // The listener is captured at creation, so holders made before setOnItemClickListener keep
        // the earlier value.
        holder.setListener(itemClickListener);
        return holder;
    }

    /**
     * Empty hook for subclasses; loadDirectory calls it after resetState and before currentPath
     * changes.
     */
    public void onPathChanged()
    {

    }

    // Adapter holder class
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameText, sizeText, pathText, dateText;
        AppCompatImageView icon;
        CheckBox checkBox;
        View usageBar, checkArea;
        ViewGroup infoContainer, sizeContainer, pathContainer, badgeContainer;
        public int position;
        private OnItemClickListener listener;

        ViewHolder(View itemView)
        {
            super(itemView);
            // Resolves the theme's selectable background so rows show the platform's press
            // feedback.
            TypedValue outValue = new TypedValue();
            Resources.Theme theme = itemView.getContext().getTheme();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            itemView.setBackgroundResource(outValue.resourceId);
            icon = itemView.findViewById(ViewIds.icon);
            nameText = itemView.findViewById(ViewIds.nameText);
            sizeText = itemView.findViewById(ViewIds.sizeText);
            sizeContainer = itemView.findViewById(ViewIds.sizeContainer);
            usageBar = itemView.findViewById(ViewIds.usageBar);
            infoContainer = itemView.findViewById(ViewIds.infoContainer);
            pathContainer = itemView.findViewById(ViewIds.pathContainer);
            pathText = itemView.findViewById(ViewIds.pathText);
            dateText = itemView.findViewById(ViewIds.dateText);
            badgeContainer = itemView.findViewById(ViewIds.badgeContainer);
            checkBox = itemView.findViewById(ViewIds.checkBox);
            checkArea = itemView.findViewById(ViewIds.checkArea);
            // Whole-row clicks go to the adapter's item listener, while the checkbox area has its
            // own click handling.
            itemView.setOnClickListener(this);
        }

        void setListener(OnItemClickListener listener)
        {
            this.listener = listener;
        }

        /**
         * Passes the bound position recorded in onBindViewHolder; with no listener the click is
         * ignored.
         */
        @Override
        public void onClick(View v)
        {
            if (listener != null) {
                listener.onItemClick(this, position);
            }
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(ViewHolder holder, int position);
    }

    /**
     * Affects only view holders created after this call.
     */
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    /**
     * Only acts in multiple-selection mode with a selectable type. SELECT_NOT_ALL and a request
     * equal to the current state change nothing. For example, going from SELECT_NOT_ALL to
     * SELECT_ALL selects every item of the selectable kind and reports SELECT_ALL. The select-all
     * state is then reported directly, not through updateSelectionState.
     */
    public void setSelectionState(SelectState selectState)
    {
        if (selectionMode == SelectionMode.MULTIPLE && selectableType != PickType.NONE) {
            boolean isValid = false;
            // suppress updateSelectionState() notifications while changing the selection
            selectionNotifyEnabled = false;
            switch (selectState) {
                case SELECT_ALL:
                    if (selectAllState != SelectState.SELECT_ALL) {
                        isValid = true;
                    }
                    break;
                case SELECT_NONE:
                    if (selectAllState != SelectState.SELECT_NONE) {
                        isValid = true;
                    }
                    break;
                case SELECT_NOT_ALL:
                    break;
            }
            if (isValid) {
                boolean isChecked = selectState != SelectState.SELECT_NONE;
                for (PickerFile item : items) {
                    // Only items of the selectable kind change, matching what the check area
                    // shows.
                    if (item != null && ((item.isFile() && selectableType == PickType.FILE)
                        || ((item.isStorage() || item.isDirectory()) && selectableType == PickType.DIR)))
                    {
                        item.setSelected(isChecked);
                    }
                }
                selectAllState = selectState;
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectAllState);
                }
            }
            selectionNotifyEnabled = true;
            logger.debug("Selection mode: " + selectAllState);
        }
    }

    /**
     * Only stores the mode; it takes effect on the next load or applySortMode.
     */
    public void setSortMode(int sortMode)
    {
        this.sortMode = sortMode;
    }

    public void setTintColor(int tintColor)
    {
        this.tintColor = tintColor;
    }

    public void setShowSelectionMark(boolean showSelectionMark)
    {
        this.showSelectionMark = showSelectionMark;
    }

    /**
     * Re-sorts the current list in place with the new mode.
     */
    public void applySortMode(int sortMode)
    {
        setSortMode(sortMode);
        sortItems(items);
    }

    /**
     * Lists and sorts entries off the main thread; onPreExecute and onPostExecute run on the main
     * thread around it.
     */
    private class LoadFilesTask extends AsyncTask<String, Integer, List<PickerFile>>
    {
        private String path;
        /**
         * Passed through unchanged to the path listener when loading finishes.
         */
        private boolean keepHistory;

        LoadFilesTask(boolean keepHistory)
        {
            this.keepHistory = keepHistory;
        }

        /**
         * A FilenameFilter callback: only entries that exist are kept. When DIR is selectable,
         * only non-regular-file entries are kept; NONE and FILE keep all entries, and any other
         * type rejects all.
         */
        private boolean acceptFile(File dir, String name)
        {
            File file = new File(dir, name);
            boolean acceptedFile = false;
            if (dir != null && file.exists())
            {
                if (selectableType == PickType.DIR)
                {
                    acceptedFile = !file.isFile();
                }
                else if (selectableType == PickType.NONE || selectableType == PickType.FILE) {
                    acceptedFile = true;
                }
            }
            return acceptedFile;
        }

        @Override
        protected List<PickerFile> doInBackground(String... args)
        {
            path = args[0];
            List<PickerFile> files = new ArrayList<>();
            // A null path yields an empty list; an empty path lists the storage volumes instead of
            // a directory.
            if (path != null) {
                if (!path.isEmpty()) {
                    FilenameFilter filter = LoadFilesTask.this::acceptFile;
                    File dir = new PickerFile(path);
                    if (dir.isDirectory()) {
                        File[] dirFiles = dir.listFiles(filter);
                        // listFiles returns null when the directory cannot be read, which is
                        // treated as empty.
                        if (dirFiles == null) {
                            dirFiles = new File[0];
                        }
                        for (File file : dirFiles) {
                            files.add(new PickerFile(file.getPath()));
                            if (!hasFiles && file.isFile()) {
                                hasFiles = true;
                            }
                            if (!hasDirectories && file.isDirectory()) {
                                hasDirectories = true;
                            }
                        }
                    }
                } else {
                    for (StorageVolume volume : storageVolumes) {
                        try {
                            PickerFile dir = new PickerFile(volume.getPath());
                            // Marked as storage so binding shows the usage bar and selection
                            // treats it like a folder.
                            dir.setStorage(true);
                            files.add(dir);
                            hasFiles = false;
                            hasDirectories = true;
                        } catch (ExceptionInInitializerError e) {
                            // Caught per volume, so one failing volume does not drop the others
                            // from the list.
                            logger.error(e);
                        }
                    }
                }
            }
            // Sorting here keeps the file system queries of the comparator off the main thread.
            sortItems(files);
            return files;
        }

        @Override
        protected void onPostExecute(List<PickerFile> result)
        {
            items = result;
            // A new listing always starts with nothing selected, whatever was selected before.
            selectAllState = SelectState.SELECT_NONE;
            logger.debug("List size: " + items.size());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (pathListener != null) {
                String pathName = "";
                // The root reports an empty name; elsewhere it is the last path segment, for
                // example "b" for "/a/b", or empty if the path is no longer a directory.
                if (!isAtRoot())
                {
                    File file = new File(path);
                    if (file.isDirectory()) {
                        pathName = file.getName();
                    }
                }
                pathListener.updateStatus(pathName, keepHistory);
            }
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectAllState);
            }
        }

        /**
         * A cancelled load leaves items and currentPath as they are and only closes the dialog.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Reset on the main thread before listing, so a load that finds nothing reports
            // neither files nor directories.
            hasFiles = false;
            hasDirectories = false;
        }
    }

    /**
     * Empty hook for subclasses, reached through resetState at the start of each loadDirectory.
     */
    public void onResetState()
    {

    }

    public void resetState()
    {
        onResetState();
    }
}
