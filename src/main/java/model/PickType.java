package model;

/**
 * What the file picker lets the user pick: nothing, files or folders.
 */
public enum PickType {
    /**
     * Browsing only; no file or folder can be picked.
     */
    NONE,
    FILE,
    DIR
}
