package listener;

/**
 * Hears the SSH server's state from SshService.
 */
public interface ConnectionListener {
    /**
     * The server started or stopped; a message is set when a start failed.
     */
    void onServerStateChanged(boolean running, String message);

    /**
     * The network changed while the server runs.
     */
    void onConnectivityChanged(boolean connected);
}
