/*
 * Presents one virtual authorized_keys file at /.ssh to the SSH server's file system, backed by a
 * file of that name in the app's private files directory. A client adds a key by writing it:
 * createOutputStream sets the dirty flag, and handleClose then reads the written text, empties the
 * backing file and passes the text to PublicKeyFileAuthenticator.parseKeyLine. Each key the parser
 * reports with success is compared by bytes with the key files already stored for the named user
 * in UserDatabase. A key not found there is saved to its own file, added to the user's profile,
 * and announced by a local broadcast. The dirty flag is the only mutable state carried between
 * calls.
 */
package app.ssh;

import android.content.Context;
import android.content.Intent;

import util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.DeviceUtils;

import filesystem.AbstractSshFile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import storage.ConnectionProfile;
import storage.KeyEntry;

import app.sshauth.PublicKeyFileAuthenticator;
import app.sshserver.UserDatabase;

import org.apache.sshd.common.file.SshFile;

import util.StorageUtils;

public class AuthorizedKeysFile extends AbstractSshFile implements SshFile {
    private final Context context;
    private final File keysFile;
    private final String userName;
    private final LocalBroadcastManager broadcaster;
    /**
     * Set when a stream is opened for writing and cleared by a read or by handleClose; handleClose
     * does nothing while it is false.
     */
    private boolean dirty = false;

    public AuthorizedKeysFile(Context context, String userName) {
        this.context = context;
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        // Imported key files are written into this same directory, beside the backing file.
        this.keysFile = new File(context.getFilesDir(), "authorized_keys");
        this.userName = userName;
    }

    @Override
    public String getAbsolutePath() {
        // The file always appears at /.ssh/authorized_keys, whatever the backing file's real
        // location.
        return "/.ssh/" + getName();
    }

    @Override
    public String getName() {
        return "authorized_keys";
    }

    @Override
    public String getOwner() {
        return "";
    }

    @Override
    public boolean doesExist() {
        return true;
    }

    @Override
    public boolean create() {
        return true;
    }

    /**
     * Built from this class's fixed answers: size and times are 0, and permissions come out as
     * read and write for user, group and others with no execute, since isReadable and isWritable
     * return true and isExecutable returns false.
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

    @Override
    public Object getAttribute(Attribute attribute, boolean followLinks) {
        return null;
    }

    @Override
    public void setAttribute(Attribute attribute, Object value) {
    }

    @Override
    public void setAttributes(Map<Attribute, Object> attributes) {
    }

    @Override
    public void createSymbolicLink(SshFile destination) {
    }

    @Override
    public String readSymbolicLink() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        return true;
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
    public boolean setLastModified(long time) {
        return false;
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

    @Override
    public boolean mkdir() {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public void truncate() {
        try {
            // Opening a FileOutputStream without append empties the backing file; the stream is
            // closed at once and any failure is ignored.
            IoUtils.closeQuietly(new FileOutputStream(keysFile));
        } catch (Exception e) {
        }
    }

    @Override
    public boolean move(SshFile destination) {
        return false;
    }

    @Override
    public List<SshFile> listSshFiles() {
        return null;
    }

    @Override
    public OutputStream createOutputStream(long offset) throws FileNotFoundException {
        // Marks the file so that the next handleClose imports whatever the client writes.
        dirty = true;
        // Opening this stream empties the backing file, so each upload replaces the earlier
        // content.
        return new FileOutputStream(keysFile);
    }

    @Override
    public InputStream createInputStream(long offset) throws IOException {
        // A read clears the flag, so a close after reading imports nothing, even if a write stream
        // was opened before.
        dirty = false;
        // Reading through the descriptor of a seeked RandomAccessFile makes the returned stream
        // start at the offset; offset 10 skips the first 10 bytes.
        final RandomAccessFile raf = new RandomAccessFile(keysFile, "r");
        raf.seek(offset);
        return new FileInputStream(raf.getFD()) {
            @Override
            public void close() throws IOException {
                // Closes the stream and also the RandomAccessFile that owns the shared descriptor.
                super.close();
                raf.close();
            }
        };
    }

    // After a write, imports the written key into the user's profile and empties the file again
    @Override
    public void handleClose() {
        if (!dirty) {
            return;
        }
        // Cleared before the work so a later close cannot import the same content a second time.
        dirty = false;
        String content = DeviceUtils.readFileAsString(keysFile);
        // Emptied once its text is held in memory, so later reads of this file find it empty.
        truncate();

        // Keys arrive through onKeyData; a call with success false returns at once, and onSkip
        // does nothing.
        PublicKeyFileAuthenticator.parseKeyLine(content, new PublicKeyFileAuthenticator.KeyLineHandler() {
            @Override
            public void onKeyData(boolean success, String keyAlgo, byte[] pkbytes, String pkmeta) {
                if (!success) {
                    return;
                }
                // The profile is looked up by the user name given to the constructor.
                ConnectionProfile cp = UserDatabase.getInstance().findUser(userName);
                List<KeyEntry> keys = cp.getKeys();

                // Avoid adding the same key twice
                boolean shouldAdd = true;
                for (KeyEntry keyEntry : keys) {
                    // A stored key whose file cannot be read is treated as different, and the loop
                    // moves on to the next one.
                    try {
                        // The key path is the file with the key's bytes, as set when keys are
                        // added below.
                        File keyFile = new File(keyEntry.getKeyPath());
                        // A length mismatch rules a stored key out without reading its file.
                        if (pkbytes.length != keyFile.length()) {
                            continue;
                        }

                        // Because the lengths are equal here, comparing index by index covers
                        // every byte of both keys.
                        byte[] nbytes = new byte[(int) keyFile.length()];
                        try (InputStream is = new FileInputStream(keyFile)) {
                            IoUtils.readFully(is, nbytes);
                        }

                        boolean same = true;
                        for (int i = 0; i < pkbytes.length; i++) {
                            if (pkbytes[i] != nbytes[i]) {
                                same = false;
                                break;
                            }
                        }
                        if (same) {
                            shouldAdd = false;
                            break;
                        }
                    } catch (Exception e) {

                    }
                }

                if (shouldAdd) {
                    InputStream is = null;
                    try {
                        // New key: save its bytes to a file and add it to the user
                        is = new ByteArrayInputStream(pkbytes);
                        String sid = StorageUtils.createId();
                        // The name is the profile name, a fresh id and the suffix 0.key, joined by
                        // underscores, so each imported key gets its own file.
                        String newFilename = cp.getName() + "_" + sid + "_0.key";
                        File newKeyFile = new File(keysFile.getParentFile(), newFilename);

                        IoUtils.copy(is, newKeyFile);

                        // Records the algorithm, the saved file's absolute path (the path the
                        // duplicate check above reads back) and the parser's metadata.
                        KeyEntry newKeyEntry = new KeyEntry(keyAlgo, newKeyFile.getAbsolutePath(), pkmeta);
                        cp.getKeys().add(newKeyEntry);
                        // The changed profile is saved before listeners are told about it.
                        UserDatabase.getInstance().updateUser(cp);

                        // The same string serves as action and extra key, with the user name as
                        // value, so receivers can tell which user changed.
                        Intent intent = new Intent("Event.UserChanged");
                        intent.putExtra("Event.UserChanged", userName);
                        broadcaster.sendBroadcast(intent);

                    } finally {
                        // Runs even when copying or saving throws; the exception itself still
                        // leaves the handler.
                        IoUtils.closeQuietly(is);
                    }
                }
            }

            @Override
            public void onSkip() {
            }
        });
    }

}
