package model;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * A file, folder or storage volume listed by the file picker, with its selection state.
 */
public class PickerFile extends File {

    /**
     * One DateFormat shared by all files; DateFormat instances are not synchronized, so format
     * from one thread.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private boolean storage;
    private boolean selected;

    public PickerFile(String path) {
        super(path);
    }

    public boolean isStorage() {
        return storage;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Storage volumes and folders can be entered.
     */
    public boolean isNavigable() {
        return storage || isDirectory();
    }

    /**
     * length() is 0 for a missing file and unspecified for folders.
     */
    public long getSize() {
        return length();
    }

    /**
     * A volume is named by its mount folder, and its full path is shown below the name.
     */
    public String getDisplayName() {
        return getName();
    }

    public String getPathLabel() {
        // Anything but a volume has no path label.
        return storage ? getPath() : null;
    }

    public String getDateLabel() {
        // Volumes get an empty date label.
        return storage ? "" : DATE_FORMAT.format(new Date(lastModified()));
    }

    /**
     * A selected row shows the selection mark instead of its icon.
     */
    public boolean hasBadge() {
        return selected;
    }
}
