package filesystem;

import android.content.Context;

import org.apache.sshd.common.file.SshFile;

import app.ssh.AuthorizedKeysFile;
import app.ssh.SshDirectory;
import app.sshserver.UserDatabase;
import storage.ConnectionProfile;

/**
 * Base of a user's file system view: holds the user's profile and serves the virtual
 * "/.ssh/authorized_keys" that ssh-copy-id writes to.
 */
public abstract class AbstractFileSystemView {
    protected final Context context;
    protected final ConnectionProfile account;
    private final String username;

    protected AbstractFileSystemView(Context context, String username) {
        this.context = context;
        this.username = username;
        this.account = UserDatabase.getInstance().findUser(username);
    }

    /**
     * The virtual file for a path under "/.ssh", or else the file resolved by the view.
     */
    protected SshFile prepareFile(String file, SshFile resolved) {
        String path = file.startsWith("/") ? file : "/" + file;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals("/.ssh")) {
            return new SshDirectory(context, username);
        }
        if (path.equals("/.ssh/authorized_keys")) {
            return new AuthorizedKeysFile(context, username);
        }
        return resolved;
    }
}
