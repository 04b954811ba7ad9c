/*
 * Callbacks for a session opening or closing, plus a general notice that the session list changed.
 */
package listener;

import storage.SessionHolder;

/**
 * Hears SessionTracker's session changes.
 */
public interface ServiceStateListener {
    void onSessionConnected(SessionHolder session);

    void onSessionClosed(SessionHolder session);

    void onSessionsUpdated();
}
