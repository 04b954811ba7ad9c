package listener;

import storage.ConnectionProfile;

/**
 * Told when the user editing dialog has stored a new or edited user.
 */
public interface OnUserSavedListener {
    /**
     * The profile passed is the one just stored, new or edited.
     */
    void onUserSaved(ConnectionProfile user);
}
