package app.sshauth;

/**
 * SFTP status codes that count as success.
 */
public enum SftpStatus {
    SSH_FX_OK(0), SSH_FX_EOF(1);

    public final int value;

    SftpStatus(int value) {
        this.value = value;
    }
}
