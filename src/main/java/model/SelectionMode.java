package model;

/**
 * How many items the file picker lets the user select at once.
 */
public enum SelectionMode {
    /**
     * Nothing can be selected, not even a single item.
     */
    NONE,
    SINGLE,
    MULTIPLE
}
