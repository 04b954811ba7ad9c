package app.events;

/**
 * Receives a status text together with a flag telling whether the update succeeded.
 */
public abstract class ListUpdateListener {

    public abstract void updateStatus(String status, boolean success);

}
