package app.sshauth;

import org.apache.sshd.common.ForwardingFilter;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SshdSocketAddress;

/**
 * Lets clients forward TCP ports; the device has no agent or X11 to forward.
 */
public class TcpipForwardingFilter implements ForwardingFilter {
    @Override
    public boolean canForwardAgent(Session session) {
        return false;
    }

    @Override
    public boolean canForwardX11(Session session) {
        return false;
    }

    @Override
    public boolean canListen(SshdSocketAddress address, Session session) {
        return true;
    }

    @Override
    public boolean canConnect(SshdSocketAddress address, Session session) {
        return true;
    }
}
