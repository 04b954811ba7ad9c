/*
 * Maps client SFTP paths onto the account's local storage roots and hands out LocalSshFile entries
 * for them. getFile collapses repeated slashes, then resolvePath turns the path into a virtual
 * absolute path plus a physical path. The result is either the root view or a physical entry
 * passed through prepareFile. With one root, the client's "/" is that root's directory; with
 * several, "/" is a virtual directory whose first-level names are the roots' volumes.
 */
package app.sftp;

import android.content.Context;
import android.util.Pair;

import logging.LogFactory;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;

import filesystem.AbstractFileSystemView;

import storage.StorageItem;

public class SftpFileSystemView extends AbstractFileSystemView implements FileSystemView {
    private final Logger log = LogFactory.getLogger(this.getClass().getSimpleName());
    /**
     * Directory against which relative paths, "." and ".." are resolved; it starts as "/".
     */
    private String workingDir;

    public SftpFileSystemView(Session session, Context context) {
        super(context, session.getUsername());
        log.setLevel(Level.ERROR);
        workingDir = "/";
    }

    private SshFile getRootView() {
        // A single root is shown directly as "/"; several roots get the virtual root whose
        // children are the volumes.
        List<StorageItem> storageItems = account.getRoots();
        if (storageItems.size() == 1) {
            StorageItem item = storageItems.get(0);
            return new LocalSshFile(context, account, new File(item.getPath()), "/", storageItems);
        } else {
            return new LocalSshFile(context, account, "/", storageItems);
        }
    }

    /**
     * returns virtual absolute path and physical absolute path
     */
    private Pair<String, String> resolvePath(String file) {
        // The virtual path is normalised first and then mapped to a physical path according to the
        // number of roots. The physical path stays null when nothing matches, such as a first
        // segment that names no volume, or "/" with several roots.
        String virtualDir = file;
        String physicalDir = null;
        List<StorageItem> storageItems = account.getRoots();

        if (!virtualDir.equals("/")) {
            if (virtualDir.endsWith("/"))
                virtualDir = virtualDir.substring(0, virtualDir.lastIndexOf("/"));
            if (virtualDir.equals(".")) {
                virtualDir = workingDir;
            }
            if (virtualDir.equals("..")) {
                // ".." means the parent of workingDir: "/v/docs" gives "/v", and "/v" gives "/".
                virtualDir = workingDir;
                int last = virtualDir.lastIndexOf("/");
                if (last != 0) {
                    virtualDir = virtualDir.substring(0, last);
                } else {
                    virtualDir = "/";
                }
                file = "";
            } else if (!virtualDir.startsWith("/")) {
                // relative path: resolve against the working directory
                file = virtualDir;
                if (!workingDir.endsWith("/")) {
                    virtualDir = workingDir.concat("/").concat(virtualDir);
                } else {
                    virtualDir = workingDir.concat(virtualDir);
                }
            } else {
                file = virtualDir;
            }
            // Dot segments are resolved here, so "/v/docs/../x" becomes "/v/x".
            virtualDir = normalizeVirtualPath(virtualDir);
            if (virtualDir.equals("/")) {
                file = "";
            }
        }

        if (virtualDir.equals("/")) {
            if (storageItems.size() == 1) {
                // With one root, the client's "/" maps to that root's own directory.
                physicalDir = new File(storageItems.get(0).getPath(), file).getAbsolutePath();
            }
        } else if (storageItems.size() == 1) {
            // With one root, the whole virtual path is appended to the root path, so root "/mnt/a"
            // and "/docs" give "/mnt/a/docs".
            physicalDir = storageItems.get(0).getPath().concat(virtualDir);
        } else if (storageItems.size() > 1) {
            for (StorageItem storage : storageItems) {
                String p = storage.getPath();
                //remove trailing "/"
                if (p.endsWith("/"))
                    p = p.substring(0, p.length() - 1);
                // With several roots, the first segment selects the volume and is replaced by that
                // root's path: root "/mnt/a/" with volume "v" turns "/v/docs" into "/mnt/a/docs".
                String[] vs = virtualDir.split("/");
                String v = vs[1];
                if (v.equals(storage.getVolume())) {
                    try {
                        String vol = "/".concat(v);
                        physicalDir = p.concat(virtualDir.substring(vol.length()));
                    } catch (Exception e) {
                        log.error(e);
                    }
                    if (physicalDir != null) {
                        break;
                    }
                }
            }
        }

        if (physicalDir != null)
            physicalDir = physicalDir.replaceAll("/+", "/");
        log.debug("after process, virtualDir = " + virtualDir + ", physical dir = " + physicalDir);
        return new Pair<>(virtualDir, physicalDir);
    }

    /**
     * resolves "." and ".." segments of an absolute virtual path, never going above "/"
     */
    private static String normalizeVirtualPath(String path) {
        // Example: "/v/../../x/./y" gives "/x/y", because a ".." at the top is dropped.
        Deque<String> parts = new ArrayDeque<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) {
                if (!parts.isEmpty()) parts.removeLast();
            } else {
                parts.addLast(segment);
            }
        }
        if (parts.isEmpty()) return "/";
        StringBuilder sb = new StringBuilder();
        for (String segment : parts) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    @Override
    public SshFile getFile(String file)  {
        log.debug("getFile, file = " + file);
        return getFile(null, file);
    }

    @Override
    public FileSystemView getNormalizedView() {
        return this;
    }

    @Override
    public SshFile getFile(SshFile baseDir, String file) {
        // "//v///docs" becomes "/v/docs", and "/." is treated as the root before resolution.
        file = file.replaceAll("/+", "/");
        if (file.equals("/.")) file = "/";
        log.debug("getFile, baseDir: " + baseDir + ", file = " + file);
        List<StorageItem> storageItems = account.getRoots();
        Pair<String, String> pair = resolvePath(file);

        // The root is built fresh by getRootView on each call; other paths get a LocalSshFile only
        // when a physical path was found, and otherwise prepareFile receives null.
        if (pair.first.equals("/")) {
            return getRootView();
        } else {
            File f = null;
            if (pair.second != null)
                f = new File(pair.second);
            return prepareFile(file, f != null ? new LocalSshFile(context, account, f, pair.first, storageItems) : null);
        }
    }
}
