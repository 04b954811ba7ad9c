package app.sshauth;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import storage.ConnectionProfile;
import util.CommandExecutor;

/**
 * Forwards the native SSH port (22) to the server's port with a root NAT rule, so clients can
 * connect without naming a port. The rule is added on a worker thread; the result is reported on
 * the main thread.
 */
public class NativeSshServer {

    public interface ResultListener {
        void onResult(boolean success, String message);
    }

    private final int nativePort;
    private final int port;
    private boolean forwarding = false;

    public NativeSshServer(int nativePort, int port, ConnectionProfile profile, long idleTimeout, ResultListener listener) {
        this.nativePort = nativePort;
        this.port = port;
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Pair<String, Integer> result = CommandExecutor.execute(natRule("-I"));
            boolean success = result.second == 0;
            synchronized (this) {
                forwarding = success;
            }
            String message = result.first != null ? result.first.trim() : "su";
            handler.post(() -> listener.onResult(success, message));
        }).start();
    }

    private List<String> natRule(String action) {
        return Arrays.asList("su", "-c", "iptables -t nat " + action + " PREROUTING -p tcp --dport " + nativePort
                + " -j REDIRECT --to-ports " + port);
    }

    /**
     * Removes the rule if it was added.
     */
    public synchronized void stop() {
        if (forwarding) {
            CommandExecutor.execute(natRule("-D"));
            forwarding = false;
        }
    }
}
