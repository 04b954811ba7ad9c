package session;

import android.content.Context;

/**
 * Owned by MainApplication for the lifetime of the process.
 */
public class SessionManager {
    /**
     * Kept as long as this manager lives, which is the whole process.
     */
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }
}
