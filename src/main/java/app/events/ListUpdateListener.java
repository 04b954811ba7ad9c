package app.events;

/**
 * Receives the name of the directory just listed (empty at the root) together with a flag telling
 * whether the scroll position saved for it is restored.
 */
public abstract class ListUpdateListener {

    public abstract void updateStatus(String directory, boolean restore);

}
