/*
 * Presents a fixed, virtual .ssh directory at /.ssh to the SSH server's file system, whose listing
 * holds one AuthorizedKeysFile for the user given at construction. It has no backing storage: it
 * always reports that it exists, is readable and writable, and has size and times of 0. create and
 * mkdir report success while delete and move report failure. Stream, attribute-setting and
 * symbolic-link calls do nothing or return null, so the directory itself carries no content.
 */
package app.ssh;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import filesystem.AbstractSshFile;

import org.apache.sshd.common.file.SshFile;

public class SshDirectory extends AbstractSshFile implements SshFile {
    private final Context context;
    private final String userName;

    public SshDirectory(Context context, String userName) {
        this.context = context;
        this.userName = userName;
    }

    @Override
    public String getAbsolutePath() {
        // Always /.ssh, and since getParentFile returns null the directory has no parent object.
        return "/" + getName();
    }

    @Override
    public String getName() {
        return ".ssh";
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean doesExist() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public SshFile getParentFile() {
        return null;
    }

    /**
     * A directory has no content; null is returned for any offset, and the same holds for output.
     */
    @Override
    public InputStream createInputStream(long l) {
        return null;
    }

    @Override
    public OutputStream createOutputStream(long l) {
        return null;
    }

    @Override
    public void createSymbolicLink(SshFile file) {
    }

    @Override
    public void handleClose() {
    }

    /**
     * Reports success without doing anything, so a client creating .ssh goes on as if it had been
     * made; mkdir below behaves the same.
     */
    @Override
    public boolean create() {
        return true;
    }

    @Override
    public List<SshFile> listSshFiles() {
        // A new AuthorizedKeysFile is built on each listing, and its dirty flag starts false, so
        // no pending write carries over from an earlier listing.
        ArrayList<SshFile> files = new ArrayList<SshFile>();
        files.add(new AuthorizedKeysFile(context, userName));
        return files;
    }

    @Override
    public boolean mkdir() {
        return true;
    }

    /**
     * The directory can be neither deleted nor moved; both calls return false.
     */
    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean move(SshFile destination) {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String readSymbolicLink() {
        return null;
    }

    @Override
    public boolean setLastModified(long time) {
        return false;
    }

    @Override
    public String getOwner() {
        return "";
    }

    @Override
    public void setAttributes(Map<Attribute, Object> attributes) {
    }

    /**
     * Built the same way as in AuthorizedKeysFile, but IsDirectory is true and IsRegularFile
     * false; permissions are read and write for all three classes, with no execute.
     */
    @Override
    public Map<Attribute, Object> getAttributes(boolean followLinks) {
        Map<Attribute, Object> attr = new HashMap<Attribute, Object>();
        attr.put(Attribute.Size,            getSize());
        attr.put(Attribute.IsDirectory,     isDirectory());
        attr.put(Attribute.IsRegularFile,   isFile());
        attr.put(Attribute.IsSymbolicLink,  false);
        attr.put(Attribute.LastModifiedTime,getLastModified());
        attr.put(Attribute.LastAccessTime,  getLastModified());
        attr.put(Attribute.Owner, getOwner());
        attr.put(Attribute.Group, "");
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        if (isReadable()) {
            permissions.add(Permission.UserRead);
            permissions.add(Permission.GroupRead);
            permissions.add(Permission.OthersRead);
        }
        if (isWritable()) {
            permissions.add(Permission.UserWrite);
            permissions.add(Permission.GroupWrite);
            permissions.add(Permission.OthersWrite);
        }
        if (isExecutable()) {
            permissions.add(Permission.UserExecute);
            permissions.add(Permission.GroupExecute);
            permissions.add(Permission.OthersExecute);
        }
        attr.put(Attribute.Permissions, permissions);
        return attr;
    }

    /**
     * Single attribute lookups are not answered; callers always get null.
     */
    @Override
    public Object getAttribute(Attribute attribute, boolean followLinks) {
        return null;
    }

    @Override
    public void setAttribute(Attribute attribute, Object value) {
    }

    @Override
    public void truncate() {
    }

}
