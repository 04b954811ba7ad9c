package listeners;

import storage.Record;

/**
 * Told which row of a list was clicked and the record it shows.
 */
public interface ItemClickListener {
    /**
     * position is the clicked row's index; item is the record it shows.
     */
    void onItemClick(int position, Record item);
}
