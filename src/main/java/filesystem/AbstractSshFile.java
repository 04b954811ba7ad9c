package filesystem;

import java.io.FileFilter;

import org.apache.sshd.common.file.SshFile;

import storage.ConnectionProfile;

/**
 * Base of the app's files served over SFTP and SCP.
 */
public abstract class AbstractSshFile implements SshFile {

    /**
     * Hides files whose names start with a dot unless the user may see hidden files.
     */
    protected static FileFilter createFilter(ConnectionProfile profile) {
        // The profile is asked on every file checked, not once when the filter is built.
        return file -> profile.canShowHiddenFiles() || !file.getName().startsWith(".");
    }
}
