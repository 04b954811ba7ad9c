package app.sshauth;

import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.session.ServerSession;

import storage.ConnectionProfile;

/**
 * Checks passwords against the active users handed in by SshService.
 */
public class PasswordAuthenticator implements org.apache.sshd.server.PasswordAuthenticator {
    private final List<ConnectionProfile> users = new ArrayList<>();

    public synchronized void addUser(ConnectionProfile profile) {
        users.add(profile);
    }

    public synchronized void removeUser(String username) {
        users.removeIf(profile -> profile.getUsername().equals(username));
    }

    /**
     * The first user handed in, or null when there is none.
     */
    public synchronized ConnectionProfile getProfile() {
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Users with password login disabled are refused.
     */
    @Override
    public synchronized boolean authenticate(String username, String password, ServerSession session) {
        for (ConnectionProfile profile : users) {
            if (profile.getUsername().equals(username)) {
                return !profile.isPasswordAuthDisabled() && password.equals(profile.getPassword());
            }
        }
        return false;
    }
}
