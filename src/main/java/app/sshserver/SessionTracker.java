/*
 * Keeps one shared list of session holders and tells registered listeners when holders connect,
 * close or are cleared. Methods that read or change the holder list lock on that list. Each change
 * builds a Message whose what code (0 connected, 1 closed, 2 cleared) the inner Handler turns into
 * the matching listener callback, so callbacks run on the Handler's Looper thread after the change
 * is made. The tracker and the Handler share the listener list by reference.
 */
package app.sshserver;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import listener.ServiceStateListener;

import storage.ConnectionProfile;
import storage.SessionHolder;

import org.apache.sshd.common.Session;

/**
 * Process-wide registry of live SSH sessions, grouped into holders keyed by holder name plus
 * profile username. Listener callbacks are posted through a Handler, so they run on that Handler's
 * thread rather than on the caller's.
 */
public class SessionTracker {
  @SuppressWarnings("CanBeFinal")
  private static SessionTracker instance = new SessionTracker();
  @SuppressWarnings("CanBeFinal")
  private List<ServiceStateListener> listeners = new ArrayList<>();
  @SuppressWarnings("CanBeFinal")
  private final List<SessionHolder> sessions = new ArrayList<>();
  @SuppressWarnings("CanBeFinal")
  private final ListenerNotifier notifier = new ListenerNotifier(listeners);

  private SessionTracker() {
  }

  public static SessionTracker getInstance() {
    return instance;
  }

  public void addListener(ServiceStateListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Remove all client records from the list.
   */
  public void clearSessions() {
    synchronized (sessions) {
      sessions.clear();
      // Code 2 makes each listener get onSessionsUpdated.
      Message msg = new Message();
      msg.what = 2;
      notifier.sendMessage(msg);
    }
  }

  /**
   * Callers hold the sessions lock. Each removal releases one reference on the holder. The holder
   * leaves the list only when its count is zero or below, but listeners get onSessionClosed with
   * the holder in both cases, so a holder still above zero stays listed yet is reported closed.
   */
  private void dispatchRemoved(SessionHolder holder) {
    holder.release();

    if (holder.getRefCount() <= 0) {
      sessions.remove(holder);
    }

    Message msg = new Message();
    msg.what = 1;
    msg.obj = holder;
    notifier.sendMessage(msg);
  }

  /**
   * A null or empty username returns 0 without taking the lock.
   */
  public int countSessions(String username) {
    int count = 0;
    if (!TextUtils.isEmpty(username)) {
      synchronized (sessions) {
        for (SessionHolder item : sessions) {
          // Counts holders, not sessions: two holders with different names for user bob give 2,
          // however many sessions each has.
          if (item.getProfile().getUsername().equals(username)) {
            count++;
          }
        }
      }
    }
    return count;
  }

  public List<SessionHolder> getSessions() {
    synchronized (sessions) {
      // Returns a copy, so callers may iterate it without the lock while the tracker changes.
      return new ArrayList<>(this.sessions);
    }
  }

  public void reset() {
    // Listeners are cleared first, so the update message from clearSessions reaches only listeners
    // added before it is handled.
    this.listeners.clear();
    this.clearSessions();
  }

  /**
   * Detach (release) session from holder.
   * @param id name of the holder
   * @param profile profile whose user name must match
   */
  public void removeSession(String id, ConnectionProfile profile) {
    synchronized (sessions) {
      for (SessionHolder item : sessions) {
        if (item.getName().equals(id) &&
                item.getProfile().getUsername().equals(profile.getUsername())) {
          dispatchRemoved(item);
          // Stop at once: dispatchRemoved may have removed the item, and stepping the iterator
          // further would throw ConcurrentModificationException.
          break;
        }
      }
    }
  }

  public void closeSession(Session session) {
    synchronized (sessions) {
      for (SessionHolder item : sessions) {
        // Only the first holder containing the session is changed.
        if (item.hasSession(session)) {
          item.removeSession(session);
          dispatchRemoved(item);
          break;
        }
      }
    }
  }

  /**
   * Register SSH session on holder.
   * @param holder Holder of SSH Session
   * @param session SSH Session
   */
  public void registerSession(SessionHolder holder, Session session) {
    if (holder != null) {
      synchronized (sessions) {
        boolean found = false;
        for (SessionHolder item : sessions) {
          // Matched by holder name plus profile username, the same key removeSession uses.
          if (item.getName().equals(holder.getName()) &&
                  item.getProfile().getUsername().equals(holder.getProfile().getUsername())) {
            item.acquire();
            item.addSession(session);
            found = true;
            // Listeners are then told about the stored holder, not the argument.
            holder = item;
            break;
          }
        }

        if (found == false) {
          // A new holder goes to the front, so getSessions lists the newest first.
          sessions.add(0, holder);
        }

        Message msg = new Message();
        msg.what = 0;
        msg.obj = holder;
        notifier.sendMessage(msg);
      }
    }
  }

  public void removeListener(ServiceStateListener listener) {
    listeners.remove(listener);
  }

  @SuppressLint("HandlerLeak")
  private class ListenerNotifier extends Handler {
    private List<ServiceStateListener> listeners;

    ListenerNotifier(List<ServiceStateListener> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void handleMessage(final Message msg) {
      // An exception from one listener ends delivery of this message to the remaining listeners in
      // the copy.
      try {
        // Copy first, so a listener that adds or removes listeners inside a callback does not
        // disturb this loop.
        ArrayList<ServiceStateListener> list = new ArrayList<>(listeners);
        switch (msg.what) {
          case 0:
            for (ServiceStateListener item : list) {
              if (item != null) {
                item.onSessionConnected((SessionHolder)msg.obj);
              }
            }
            break;
          case 1:
            for (ServiceStateListener item : list) {
              if (item != null) {
                item.onSessionClosed((SessionHolder)msg.obj);
              }
            }
            break;
          case 2:
            for (ServiceStateListener item : list) {
              if (item != null) {
                item.onSessionsUpdated();
              }
            }
            break;
        }
      } catch (Exception e) {
        // listener failures are ignored
      }
    }
  }
}
