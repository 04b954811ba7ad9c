/*
 * Gives the SSH server a file system for each session. Every call to createFileSystemView builds a
 * new UserFileSystemView from that session and the Context kept since construction, so each
 * session gets its own view object.
 */
package filesystem;

import android.content.Context;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemView;

import sftp.UserFileSystemView;

/**
 * Gives each session a view of its user's access paths.
 */
public class FileSystemFactory implements org.apache.sshd.common.file.FileSystemFactory {
    private final Context context;

    public FileSystemFactory(Context context) {
        this.context = context;
    }

    @Override
    public FileSystemView createFileSystemView(Session session) {
        return new UserFileSystemView(session, context);
    }
}
