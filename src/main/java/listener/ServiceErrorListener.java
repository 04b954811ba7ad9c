package listener;

import net.garnovan.android.sshserver.service.SshService;

/**
 * Hears when MainApplication binds to or loses the SSH service.
 */
public interface ServiceErrorListener {
    /**
     * isOnline is true on binding and false on losing the service.
     */
    void onServiceStateChanged(boolean isOnline, SshService service);
}
