/*
 * Represents one entry in the SFTP server's view of local storage. An entry is either a real file
 * or directory backed by a java.io.File under one of the account's storage roots, or, when there
 * are several roots, a virtual root directory whose children are the roots themselves. Each
 * instance keeps its client-facing virtual path next to the physical file, and takes names, sizes,
 * times and permissions from the file and from the roots' writable flags. Listing creates child
 * instances that share the same context, account and roots, sorted with directories first.
 * Modification times are set through NIO where available, otherwise by a delayed background thread
 * that also runs touch commands.
 */
package app.sftp;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import storage.ConnectionProfile;
import storage.StorageItem;

import util.AndroidVersion;

import util.CommandExecutor;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.common.file.SshFile;

import logging.LogFactory;

import filesystem.AbstractSshFile;

import sftp.AndroidSshFile;

public class LocalSshFile extends AbstractSshFile implements SshFile {
    private final Logger log = LogFactory.getLogger(getClass().getSimpleName());
    /**
     * True only for the multi-root virtual root; then file stays null, and the methods that test
     * this flag answer with fixed values instead of touching the file system.
     */
    private boolean virtual;
    private File file;
    /**
     * Client-facing path such as "/v/docs/a.txt"; getAbsolutePath returns it unchanged and getName
     * takes its last segment.
     */
    private String virtualPath;
    /**
     * All storage roots of the account; isWritable picks a volume from it, and the virtual root
     * lists one child per entry.
     */
    private List<StorageItem> roots;
    private ConnectionProfile account;
    private Context context;

    /**
     * Latest pending delayed timestamp update for this instance; starting a new one interrupts the
     * previous one, so only the newest time is applied.
     */
    private TimestampUpdater timestampThread = null;

    // sets the modification time after a short delay, then runs the touch command formats
    private class TimestampUpdater extends Thread {
        Logger log = LogFactory.getLogger(TimestampUpdater.class.getSimpleName());
        volatile boolean interrupted = false;
        File f;
        long time;

        TimestampUpdater(File f, long time) {
            super();
            this.f = f;
            this.time = time;
        }

        @Override
        public void interrupt() {
            // The flag is set as well, and first, because an interrupt that arrives after sleep
            // returns would otherwise be missed.
            interrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
            super.run();
            try {
                sleep(500);
            } catch (Exception e) {
            }
            // The interrupted sleep is swallowed above, so this flag is what stops an update that
            // has been superseded.
            if (!interrupted) {
                boolean wasSet = f.setLastModified(time);
                log.debug(wasSet);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                for (Pair format : AndroidSshFile.touchFormats) {
                    try {
                        // Each format pair holds a command template in first and a date pattern in
                        // second; the time is formatted with the pattern and inserted into the
                        // template.
                        SimpleDateFormat dateFormat = new SimpleDateFormat((String) format.second, Locale.US);
                        String timeStamp = dateFormat.format(cal.getTime());
                        String commandString = String.format(Locale.US, (String) format.first, timeStamp);
                        // The command is split on spaces into arguments, and the absolute path is
                        // appended afterwards as one argument, so spaces in the path do not split
                        // it.
                        List<String> commands = new ArrayList(Arrays.asList(commandString.split(" ")));
                        commands.add(f.getAbsolutePath());
                        Pair<String, Integer> p = CommandExecutor.execute(commands);
                        // Stops at the first format whose result has a null or empty first
                        // element; an exception just moves on to the next format.
                        if (p.first == null) break;
                        if (p.first.isEmpty()) break;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Builds an entry backed by a physical file; the virtual path is kept separately and is not
     * derived from the file.
     */
    LocalSshFile(Context context, ConnectionProfile account, File file, String virtualPath, List<StorageItem> roots) {
        log.setLevel(Level.ERROR);
        this.context = context;
        this.account = account;
        this.file = file;
        this.virtualPath = virtualPath;
        this.virtual = false;
        this.roots = roots;
    }

    /**
     * Builds the virtual root used when the account has several roots; no physical file is set.
     */
    LocalSshFile(Context context, ConnectionProfile account, String virtualPath, List<StorageItem> roots) {
        log.setLevel(Level.ERROR);
        this.context = context;
        this.account = account;
        this.virtualPath = virtualPath;
        this.virtual = true;
        this.roots = roots;
    }

    /**
     * Comparator for listSshFiles. When exactly one side is a directory, that side sorts first: a
     * file compared with a directory gives 1, because the directory reports isFile false.
     * Otherwise names are compared ignoring case, and any exception or null name leaves the result
     * at 0.
     */
    private static int compareFiles(SshFile file1, SshFile file2) {
        int result = 0;
        try {
            // directories are listed before other entries
            if (file1.isDirectory() || file2.isDirectory()) {
                if (!file1.isDirectory()) {
                    return file2.isFile() ? -1 : 1;
                }
                if (!file2.isDirectory()) {
                    return !file1.isFile() ? -1 : 1;
                }
            }
            if (file1.getName() != null && file2.getName() != null) {
                result = file1.getName().compareToIgnoreCase(file2.getName());
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    @Override
    public boolean create() throws IOException {
        log.debug("create");
        return file.createNewFile();
    }

    @Override
    public InputStream createInputStream(long offset) throws IOException {
        log.debug("createInputStream");
        if (!virtual && isReadable()) {
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            return new FileInputStream(raf.getFD()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    raf.close();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public OutputStream createOutputStream(long offset) throws IOException {
        log.debug("createOutputStream");
        if (!virtual && isWritable()) {
            final RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // setLength(offset) drops everything past offset before writing, so a write from
            // offset 0 starts from an empty file and one from offset 100 keeps only the first 100
            // bytes.
            raf.setLength(offset);
            raf.seek(offset);
            return new FileOutputStream(raf.getFD()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    raf.close();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public void createSymbolicLink(SshFile arg) {
        log.debug("createSymbolicLink: " + arg.getName());
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean doesExist() {
        // The virtual root always exists.
        return virtual || file.exists();
    }

    @Override
    public String getAbsolutePath() {
        return virtualPath;
    }

    @Override
    public Object getAttribute(Attribute attribute, boolean followLinks) {
        return getAttributes(followLinks).get(attribute);
    }

    @Override
    public Map<Attribute, Object> getAttributes(boolean followLinks) {
        Map<Attribute, Object> attributes = new HashMap<>();
        attributes.put(Attribute.Size, getSize());
        attributes.put(Attribute.IsDirectory, isDirectory());
        attributes.put(Attribute.IsRegularFile, isFile());
        attributes.put(Attribute.IsSymbolicLink, false);
        attributes.put(Attribute.LastModifiedTime, getLastModified());
        // Last access time is reported as the modification time.
        attributes.put(Attribute.LastAccessTime, getLastModified());
        // Owner and group both report the account's username rather than a system user.
        attributes.put(Attribute.Owner, this.account.getUsername());
        attributes.put(Attribute.Group, this.account.getUsername());

        // Read, write and execute are each granted to user, group and others together, so the
        // three classes always match.
        EnumSet<Permission> perms = EnumSet.noneOf(Permission.class);
        if (isReadable()) {
            perms.add(Permission.UserRead);
            perms.add(Permission.GroupRead);
            perms.add(Permission.OthersRead);
        }
        if (isWritable()) {
            perms.add(Permission.UserWrite);
            perms.add(Permission.GroupWrite);
            perms.add(Permission.OthersWrite);
        }
        if (isExecutable()) {
            perms.add(Permission.UserExecute);
            perms.add(Permission.GroupExecute);
            perms.add(Permission.OthersExecute);
        }

        attributes.put(Attribute.Permissions, perms);
        return attributes;
    }

    @Override
    public long getLastModified() {
        // The virtual root reports the current time because it has no file.
        return virtual ? System.currentTimeMillis() : file.lastModified();
    }

    @Override
    public String getName() {
        // The root is named "/"; otherwise the name is the last segment of the virtual path, so
        // "/v/docs/a.txt" gives "a.txt".
        return virtual ? "/" : new File(virtualPath).getName();
    }

    @Override
    public String getOwner() {
        log.debug("getOwner");
        return "";
    }

    @Override
    public SshFile getParentFile() {
        log.debug("getParentFile");
        return null;
    }

    @Override
    public long getSize() {
        // Directories and the virtual root report size 0.
        return !virtual && file.isFile() ? file.length() : 0;
    }

    @Override
    public void handleClose() {
        log.debug("handleClose");
    }

    @Override
    public boolean isDirectory() {
        return virtual || file.isDirectory();
    }

    @Override
    public boolean isExecutable() {
        return !virtual && file.canExecute();
    }

    @Override
    public boolean isFile() {
        return !virtual && file.isFile();
    }

    @Override
    public boolean isReadable() {
        return virtual || file.canRead();
    }

    @Override
    public boolean isRemovable() {
        // Removal is allowed exactly when writing is.
        return isWritable();
    }

    @Override
    public boolean isWritable() {
        // The virtual root is never writable, which also makes it non-removable.
        if (virtual) return false;

        // With several roots, writability follows the writable flag of the volume named by the
        // first path segment; an unknown volume is read-only.
        if (roots.size() != 1) {
            for (StorageItem storageItem : roots) {
                // Example: "/v/docs" splits into "", "v" and "docs", so index 1 is the volume "v".
                if (virtualPath.split("/")[1].equals(storageItem.getVolume())) {
                    return storageItem.isWritable();
                }
            }
            return false;
        }
        // With a single root, every entry follows that root's flag whatever its path.
        return roots.get(0).isWritable();
    }

    /**
     * aim is always to provide LocalSshFile
     */
    @Override
    public List<SshFile> listSshFiles() {
        List<SshFile> list = new ArrayList<>();
        if (virtual) {
            // The virtual root lists one child per storage root, backed by the root's directory
            // and named by its volume under "/".
            for (StorageItem item : roots) {
                list.add(new LocalSshFile(context, account, new File(item.getPath()), virtualPath.concat(item.getVolume()), roots));
            }
        } else {
            // Physical directories list the entries accepted by the account's filter; a null array
            // from listFiles, as for an unreadable directory, gives an empty list.
            File[] files = file.listFiles(createFilter(account));
            if (files != null) {
                for (File f : files) {
                    if (f == null) continue;
                    // This one name is always left out of listings.
                    if (".android_secure".equals(f.getName())) continue;
                    // A child's virtual path is this entry's virtual path plus "/" and the entry
                    // name.
                    list.add(new LocalSshFile(context, account, f, virtualPath.concat("/").concat(f.getName()), roots));
                }
            }
        }

        Collections.sort(list, (SshFile file1, SshFile file2) ->
        {
            return compareFiles(file1, file2);
        });
        return list;
    }

    @Override
    public boolean mkdir() {
        log.debug("mkdir");
        return file.mkdir();
    }

    @Override
    public boolean move(SshFile destination) {
        // Only physical entries can be moved. The destination must also be a LocalSshFile with a
        // physical file that does not exist yet; otherwise the result is false.
        if (virtual) return false;

        log.debug("move: " + destination.getAbsolutePath());
        boolean success = false;
        if (destination.isWritable() && isReadable()) {
            File dest = null;
            if (destination instanceof LocalSshFile) {
                try {
                    dest = ((LocalSshFile) destination).getPhysicalFile();
                } catch (Exception e) {
                    log.error(e);
                    dest = null;
                }
            }
            if (dest != null && !dest.exists()) {
                // File.renameTo does the move in one step and reports failure as false.
                success = file.renameTo(dest);
            }
        }
        return success;
    }

    @Override
    public String readSymbolicLink() {
        log.debug("readSymbolicLink");
        return "";
    }

    @Override
    public void setAttribute(Attribute attribute, Object value) {
        log.debug("setAttributes: " + value + ", " + attribute);
        // Only LastModifiedTime with a Long value is applied; every other attribute is ignored.
        if (attribute == Attribute.LastModifiedTime) {
            if (value instanceof Long)
                setLastModified((Long) value);
        }
    }

    @Override
    public void setAttributes(Map<Attribute, Object> attributes) {
        log.debug("setAttributes: " + attributes);
        // Same rule as setAttribute: only a non-null Long LastModifiedTime is applied, and other
        // entries are ignored.
        for (Attribute attr : attributes.keySet()) {
            Object val = attributes.get(attr);
            if (attr == Attribute.LastModifiedTime) {
                if (val != null) {
                    if (val instanceof Long)
                        setLastModified((Long) val);
                }
            }
        }
    }

    @Override
    public boolean setLastModified(long time) {
        // Reports success even when nothing is done, as for the virtual root with no file or a
        // negative time, and on every path below.
        if (file == null || time < 0) return true;

        boolean isNio2Done = false;
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O)) {
            //nio2 is available
            Path tp = Paths.get(file.getAbsolutePath());
            try {
                // On Android O and later the time is set directly through NIO; if that throws, the
                // delayed thread below is used instead.
                Files.setAttribute(tp, "lastModifiedTime", FileTime.fromMillis(time));
                isNio2Done = true;
            } catch (Exception e) {
            }
        }
        if (!isNio2Done) {
            // fall back to a delayed update on a background thread
            if (timestampThread != null) timestampThread.interrupt();
            // Because the earlier thread was interrupted first, rapid calls leave only the newest
            // time to be applied after its 500 ms wait.
            timestampThread = new TimestampUpdater(file, time);
            timestampThread.start();
        }
        return true;
    }

    @Override
    public void truncate() {
        log.debug("truncate");
    }

    /**
     * Returns null for the virtual root, which move relies on to refuse it as a destination.
     */
    public File getPhysicalFile() {
        return virtual ? null : file;
    }
}
