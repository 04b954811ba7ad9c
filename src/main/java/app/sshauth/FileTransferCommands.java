package app.sshauth;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.util.Buffer;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.sftp.SftpSubsystem;

/**
 * The SFTP subsystem, telling a listener about every request it reads and every reply it sends.
 */
public class FileTransferCommands {

    public interface FxpCommandListener {
        void onFxpCommandInput(FxpCommandType command, int resultCode, String username, String ipAddress, String message);

        void onFxpCommandInputPaths(FxpCommandType command, int resultCode, String username, String ipAddress,
                                    String message1, String message2);

        void onFxpCommandOutput(FxpCommandType command, int resultCode, String username, String ipAddress, String message);

        void onFxpCommandCleanup(FxpCommandType command, String inFilename, String outFilename);
    }

    public static class FxpSubsystemFactory implements NamedFactory<Command> {
        private FxpCommandListener listener;

        public void setListener(FxpCommandListener listener) {
            this.listener = listener;
        }

        @Override
        public String getName() {
            return "sftp";
        }

        @Override
        public Command create() {
            return new FxpSubsystem(listener);
        }
    }

    static class FxpSubsystem extends SftpSubsystem {
        private final FxpCommandListener listener;
        private String username;
        private String ipAddress;

        FxpSubsystem(FxpCommandListener listener) {
            this.listener = listener;
        }

        @Override
        public void setSession(ServerSession session) {
            super.setSession(session);
            username = session.getUsername();
            try {
                ipAddress = ((InetSocketAddress) session.getIoSession().getRemoteAddress()).getAddress().getHostAddress();
            } catch (Exception ignored) {
            }
        }

        /**
         * Requests are length, type, id and then the type's fields; paths are reported, handles
         * are reported as they are.
         */
        @Override
        protected void process(Buffer buffer) throws IOException {
            if (listener != null) {
                Buffer request = new Buffer(buffer.array(), buffer.rpos(), buffer.available());
                request.getInt();
                FxpCommandType type = FxpCommandType.from(request.getByte());
                if (type == FxpCommandType.SSH_FXP_INIT) {
                    listener.onFxpCommandInput(type, 0, username, ipAddress, null);
                } else if (type == FxpCommandType.SSH_FXP_RENAME || type == FxpCommandType.SSH_FXP_SYMLINK) {
                    request.getInt();
                    listener.onFxpCommandInputPaths(type, 0, username, ipAddress, request.getString(), request.getString());
                } else {
                    request.getInt();
                    listener.onFxpCommandInput(type, 0, username, ipAddress, request.available() > 0 ? request.getString() : null);
                }
            }
            super.process(buffer);
        }

        /**
         * Replies are type, id and then the type's fields; a status reply reports its code and
         * message, a handle its handle and a name list its first name.
         */
        @Override
        protected void send(Buffer buffer) throws IOException {
            if (listener != null) {
                Buffer reply = new Buffer(buffer.array(), buffer.rpos(), buffer.available());
                FxpCommandType type = FxpCommandType.from(reply.getByte());
                int resultCode = 0;
                String message = null;
                if (type == FxpCommandType.SSH_FXP_STATUS) {
                    reply.getInt();
                    resultCode = reply.getInt();
                    message = reply.getString();
                } else if (type == FxpCommandType.SSH_FXP_HANDLE) {
                    reply.getInt();
                    message = reply.getString();
                } else if (type == FxpCommandType.SSH_FXP_NAME) {
                    reply.getInt();
                    message = reply.getInt() > 0 ? reply.getString() : null;
                }
                listener.onFxpCommandOutput(type, resultCode, username, ipAddress, message);
            }
            super.send(buffer);
        }
    }
}
