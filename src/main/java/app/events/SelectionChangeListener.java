/*
 * Callback interface through which a listener receives the new SelectState when a selection
 * changes.
 */
package app.events;

import model.SelectState;

public interface SelectionChangeListener {
    void onSelectionChanged(SelectState state);
}
