package app.sshauth;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.shell.InvertedShell;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Runs the device's shell for interactive sessions. The shell reads from a pipe, not a terminal,
 * so it never sees the disconnect signal (Ctrl-D) as end of input; with detection on, that byte
 * closes the shell's input, which ends the shell and the session.
 */
public class ShellFactory extends ProcessShellFactory {
    private static final int END_OF_TRANSMISSION = 4;

    private final boolean detectDisconnection;

    public ShellFactory(boolean detectDisconnection, String... command) {
        super(command, EnumSet.of(TtyOptions.Echo, TtyOptions.ICrNl, TtyOptions.ONlCr));
        this.detectDisconnection = detectDisconnection;
    }

    @Override
    public Command create() {
        InvertedShell shell = new ProcessShell();
        return new InvertedShellWrapper(detectDisconnection ? new DisconnectDetectingShell(shell) : shell);
    }

    private static class DisconnectDetectingShell implements InvertedShell {
        private final InvertedShell shell;

        DisconnectDetectingShell(InvertedShell shell) {
            this.shell = shell;
        }

        @Override
        public void start(Map<String, String> env) throws IOException {
            shell.start(env);
        }

        @Override
        public OutputStream getInputStream() {
            return new FilterOutputStream(shell.getInputStream()) {
                @Override
                public void write(byte[] data, int offset, int length) throws IOException {
                    for (int i = offset; i < offset + length; i++) {
                        if (data[i] == END_OF_TRANSMISSION) {
                            out.write(data, offset, i - offset);
                            close();
                            return;
                        }
                    }
                    out.write(data, offset, length);
                }
            };
        }

        @Override
        public InputStream getOutputStream() {
            return shell.getOutputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return shell.getErrorStream();
        }

        @Override
        public boolean isAlive() {
            return shell.isAlive();
        }

        @Override
        public int exitValue() {
            return shell.exitValue();
        }

        @Override
        public void destroy() {
            shell.destroy();
        }
    }
}
