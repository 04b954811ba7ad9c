package model;

/**
 * Select-all state of the file picker's current list: nothing, some or all pickable items selected.
 */
public enum SelectState {
    SELECT_NONE,
    /**
     * At least one, but not every, pickable item is selected.
     */
    SELECT_NOT_ALL,
    SELECT_ALL
}
