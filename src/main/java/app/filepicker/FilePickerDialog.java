/*
 * Browses directories through a FileBrowserAdapter and hands the picked files to an
 * OnFilesSelectedListener. onCreateView builds the toolbar, creates the adapter with two callbacks
 * and loads the root. The adapter then reports each directory change through updateStatus, which
 * refreshes the list and restores scroll, and each selection change through onSelectionChanged,
 * which updates the select-all icon and the Done item. Taps go to onItemClicked, which enters a
 * directory, toggles a selection or returns a single pick, while Done returns every selected item.
 * The sort order lives in a preference that SortDialog writes and this dialog reads when its view
 * is created.
 */
package app.filepicker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.PickerFile;
import model.PickType;
import model.SelectionMode;
import model.SelectState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.events.ListUpdateListener;
import app.events.SelectionChangeListener;

import util.DeviceUtils;
import util.PreferenceHelper;

import xb.DrawableIds;
import xb.FileBrowserAdapter;
import xb.LayoutIds;
import xb.ResourceIds;
import xb.StringIds;
import xb.ViewIds;

/**
 * Dialog for browsing and picking files or directories. The host activity must be a Connection,
 * because BaseDialogFragment casts it in onCreate. The title, selection mode, pick type, listener
 * and root-mode flag are set through newInstance.
 */
public class FilePickerDialog extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FileBrowserAdapter adapter;

    /**
     * When either this or pickType is NONE, taps only navigate (see onItemClicked).
     */
    private SelectionMode selectionMode = SelectionMode.NONE;
    private PickType pickType = PickType.NONE;
    private boolean rootMode = false;

    private OnFilesSelectedListener listener = null;
    private String title;

    /**
     * Holds a color resource id, not a color. -1 means no tint and reaches the adapter unchanged
     * as -1.
     */
    private int tintColor = -1;

    /**
     * A null title is allowed; onCreateView then shows the default picker title. The listener is
     * called on a pick or on Done, so it should not be null; a picker without one closes.
     */
    public static FilePickerDialog newInstance(String title, SelectionMode selectionMode, PickType pickType, OnFilesSelectedListener listener, boolean rootMode) {
        FilePickerDialog filePickerDialog = new FilePickerDialog();
        filePickerDialog.setStyle(STYLE_NO_TITLE, filePickerDialog.getTheme());

        filePickerDialog.title = title;
        filePickerDialog.selectionMode = selectionMode;
        filePickerDialog.pickType = pickType;
        filePickerDialog.listener = listener;
        filePickerDialog.rootMode = rootMode;
        return filePickerDialog;
    }

    /**
     * Every load starts at the adapter's root, not at a directory from an earlier session.
     */
    private void reloadFiles() {
        adapter.goToRoot();
    }

    /**
     * Safe to call before or after onCreateView. Without an adapter the id is only stored, and
     * onCreateView resolves it later. Otherwise ContextCompat.getColor resolves it and the adapter
     * gets it at once.
     */
    public void setTintColor(int color) {
        tintColor = color;
        if (adapter != null) {
            int colorInt = -1;
            if (tintColor != -1) {
                colorInt = ContextCompat.getColor(getContext(), tintColor);
            }
            adapter.setTintColor(colorInt);
        }
    }

    /**
     * Always consumes the press, both for the system back key and for the toolbar's navigation
     * icon. The adapter goes up one level, and when navigateBack returns false the dialog is
     * dismissed instead. Any fling is stopped first, before the list changes.
     */
    @Override
    public boolean canGoBack() {
        recyclerView.stopScroll();

        if (!adapter.navigateBack())
            dismiss();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.filePickerDialog, container, false);

        toolbar = view.findViewById(ViewIds.toolbar);
        // A null title from newInstance falls back to the default picker title string.
        toolbar.setTitle(title == null ? getString(StringIds.defaultPickerTitle) : title);
        toolbar.inflateMenu(ResourceIds.filePickerMenu);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(DrawableIds.icNavigationBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilePickerDialog.this.canGoBack();
            }
        });

        adapter = new FileBrowserAdapter(activity, selectionMode, pickType, rootMode, new ListUpdateListener() {
            @Override
            public void updateStatus(String directory, final boolean restore) {
                toolbar.setSubtitle(directory);
                // Only the list refresh is wrapped in runOnUiThread. The subtitle above and the
                // menu changes below run on whatever thread calls updateStatus.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.stopScroll();
                        // Clearing the recycled pool before notifyDataSetChanged makes every row
                        // bind into a new holder rather than a cached one. The restore flag then
                        // picks either the saved offset or the top of the list.
                        recyclerView.getRecycledViewPool().clear();
                        adapter.notifyDataSetChanged();
                        restoreScroll(restore);
                    }
                });

                // The select-all item only matters in multiple-pick mode with a pick type, so
                // other modes skip the menu update.
                if (selectionMode != SelectionMode.MULTIPLE ||
                        pickType == PickType.NONE)
                    return;

                Menu menu = toolbar.getMenu();
                if (menu == null)
                    return;

                // Shown only when the directory holds something of the kind being picked. For
                // example, PickType.DIR in a folder holding only files hides it.
                boolean showSelect = (pickType == PickType.FILE && adapter.hasFiles()) ||
                        (pickType == PickType.DIR && adapter.hasDirectories());

                for (int i = 0, size = menu.size(); i < size; i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == ViewIds.menuSelectAll) {
                        item.setVisible(showSelect);
                        break;
                    }
                }
            }
        }, new SelectionChangeListener() {
            @Override
            public void onSelectionChanged(SelectState selectState) {
                logger.debug("onPickFileSelectionChanged: " + selectState);
                // SELECT_NONE, and any state not matched below, keeps the empty-selection icon.
                int iconSelect = DrawableIds.icSelectNone;
                switch (selectState) {
                    case SELECT_ALL:
                        iconSelect = DrawableIds.icSelectAll;
                        break;
                    case SELECT_NOT_ALL:
                        iconSelect = DrawableIds.icSelectPartial;
                        break;
                }
                boolean allowSelect = (selectionMode == SelectionMode.MULTIPLE && pickType != PickType.NONE);

                Menu menu = toolbar.getMenu();
                if (menu == null)
                    return;

                for (int i = 0, size = menu.size(); i < size; i++) {
                    MenuItem item = menu.getItem(i);
                    // The icon changes only when multi-select is allowed. The Done branch below
                    // applies in every mode.
                    if (item.getItemId() == ViewIds.menuSelectAll && allowSelect) {
                        item.setIcon(iconSelect);
                    } else if (item.getItemId() == ViewIds.menuDone) {
                        // Done is visible whenever at least one item is selected.
                        item.setVisible(selectState != SelectState.SELECT_NONE);
                    }
                }
            }
        });

        int colorInt = -1;
        if (tintColor != -1) {
            colorInt = ContextCompat.getColor(getContext(), tintColor);
        }
        adapter.setTintColor(colorInt);

        recyclerView = view.findViewById(ViewIds.recyclerView);
        // Rows default to full width and wrapped height.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext()) {

            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter.setOnItemClickListener((holder, position) -> {
            onItemClicked(holder, position);
        });
        recyclerView.setAdapter(adapter);

        // Uses the same preference key and default 0 as SortDialog, so the last chosen order is
        // applied here.
        adapter.setSortMode(PreferenceHelper.getInt(getContext(), "SupportPref.Sort", 0));
        // Selection marks are always on for non-tablets. On tablets they are on only in landscape.
        adapter.setShowSelectionMark(
                !DeviceUtils.isTablet(getContext()) ||
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Runs after the adapter is attached, its sort mode is set and the selection-mark setting
        // is applied.
        reloadFiles();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A picker that the system recreates has lost its listener, which no arguments can hold,
        // so it closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.stopScroll();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menuSort) {
            // The sort dialog is shown on the activity's fragment manager, not on
            // childFragmentManager.
            final SortDialog sortDialog = new SortDialog();
            sortDialog.setListener(new SortDialog.OnSortOrderSelectedListener() {
                @Override
                public void onSortOrderSelected(int sortOrder) {
                    recyclerView.stopScroll();
                    adapter.applySortMode(sortOrder);
                    // When the activity is destroyed or finishing, the sort is applied, but the
                    // refresh and the dismiss are skipped.
                    if (!activity.isDestroyedOrFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.getRecycledViewPool().clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        sortDialog.dismiss();
                    }
                }
            });
            sortDialog.show(activity.getSupportFragmentManager(), SortDialog.class.getName());
            return true;
        } else if (itemId == ViewIds.menuSelectAll) {
            boolean showSelect = (pickType == PickType.FILE && adapter.hasFiles()) ||
                    (pickType == PickType.DIR && adapter.hasDirectories());
            // With nothing of the picked kind in the directory, control falls through to the base
            // method and returns false.
            if (showSelect) {
                // NONE or NOT_ALL goes to ALL, and ALL goes to NONE. A partial selection therefore
                // becomes a full one on the first tap.
                SelectState toState = adapter.getSelectAllState() == SelectState.SELECT_NONE || adapter.getSelectAllState() == SelectState.SELECT_NOT_ALL ?
                        SelectState.SELECT_ALL :
                        SelectState.SELECT_NONE;

                adapter.setSelectionState(toState);
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
                return true;
            }
        } else if (itemId == ViewIds.menuDone) {
            recyclerView.stopScroll();
            // The selected items are copied into a new list before the listener gets them, and
            // then the dialog closes.
            ArrayList<File> files = new ArrayList<>();
            files.addAll(adapter.getSelectedItems());

            listener.onFilesSelected(files);
            dismiss();

            return true;
        }

        // The base method returns false, so unmatched ids, and select-all with nothing to select,
        // are reported as unhandled.
        return super.onOptionsItemSelected(item);
    }

    private void onItemClicked(FileBrowserAdapter.ViewHolder holder, int position) {
        logger.debug("Selected file " + position);
        PickerFile item = adapter.getItem(position);
        int verticalScrollOffset = 0;
        boolean enterDirectory = item.isNavigable();
        boolean selectItem = false;

        // With picking on and nothing selected yet, a file tap returns that file at once as a
        // single pick (even in MULTIPLE mode), and a directory tap enters it. Once something is
        // selected, file taps in FILE mode toggle the item, and other taps enter. With picking
        // off, only non-files are entered.
        if (selectionMode != SelectionMode.NONE &&
                pickType != PickType.NONE) {
            if (adapter.getSelectAllState() == SelectState.SELECT_NONE) {
                if (item.isFile())
                    selectItem = true;
                else
                    enterDirectory = true;
            } else {
                if (item.isFile() && pickType == PickType.FILE) {
                    adapter.toggleItemSelection(recyclerView, position);
                } else {
                    enterDirectory = true;
                }
            }
        } else {
            enterDirectory = !item.isFile();
        }

        // Checked before selectItem, so navigation wins when both flags are true.
        if (enterDirectory) {
            // The current pixel offset goes to enterDirectory together with the position.
            verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
            logger.debug("Calculated vertical scroll offset before change path: " + verticalScrollOffset);

            adapter.enterDirectory(position, verticalScrollOffset);
        } else if (selectItem) {
            // The item is marked and redrawn before the listener receives it. PickerFile is added
            // to the list as a File.
            PickerFile selectedItem = adapter.getItem(position);
            selectedItem.setSelected(true);
            adapter.notifyItemChanged(position);

            ArrayList<File> files = new ArrayList<>();
            files.add(selectedItem);

            listener.onFilesSelected(files);
            dismiss();
        }
    }

    /**
     * scrollToPositionWithOffset(0, -scroll) places row 0 scroll pixels above the top. For
     * example, a scroll of 300 shows the list as if scrolled down 300 px, while a restore of false
     * gives 0, the top.
     */
    private void restoreScroll(boolean restore) {
        int scroll = restore ? adapter.getScrollPosition() : 0;
        logger.debug("Scroll Y: " + scroll);

        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, -scroll);
    }

    public interface OnFilesSelectedListener {
        void onFilesSelected(List<File> files);
    }
}
