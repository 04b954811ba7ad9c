/*
 * Tracks one named connection for a profile: its start time, the Session objects attached to it,
 * and a reference count. The constructor adds the first session and sets the count to 1. acquire
 * and release each move the count by one. addSession skips a session that is already listed.
 */
package storage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sshd.common.Session;

public class SessionHolder {
    private int refCount = 0;
    private String name;
    private Date startedAt;
    private List<Session> sessions = new ArrayList<>();
    private ConnectionProfile profile;

    public SessionHolder(String name, ConnectionProfile profile, Date startedAt, Session session) {
        this.name = name;
        this.profile = profile;
        this.startedAt = startedAt;
        this.sessions.add(session);
        refCount = 1;

    }

    public void addSession(Session session) {
        // The contains check keeps the list free of duplicates, so the single remove in
        // removeSession takes a session out completely.
        if (!this.sessions.contains(session)) {
            this.sessions.add(session);
        }
    }

    public void release() {
        refCount--;
    }

    public int getRefCount() {
        return refCount;
    }

    public String getName() {
        return name;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public ConnectionProfile getProfile() {
        return profile;
    }

    public boolean hasSession(Session session) {
        return sessions.contains(session);
    }

    public void acquire() {
        refCount++;
    }

    public void removeSession(Session session) {
        sessions.remove(session);
    }
}
