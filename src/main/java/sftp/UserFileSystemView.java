/*
 * Maps SFTP client paths onto the account's storage roots and builds SshFile objects for them.
 * getFile joins a relative name to its base directory and collapses slashes, then resolvePath
 * turns it into a pair of normalized virtual path and physical path. With one root the virtual
 * tree sits directly under that root's path; with several, the first virtual segment must equal a
 * root's volume name. The virtual root always yields getRootFile's object, and other paths go
 * through the base class's prepareFile.
 */
package sftp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;

import androidx.documentfile.provider.DocumentFile;
import filesystem.AbstractFileSystemView;
import logging.LogFactory;
import util.PreferenceHelper;
import storage.StorageItem;

public class UserFileSystemView extends AbstractFileSystemView implements FileSystemView {

    private final Logger log = LogFactory.getLogger(getClass().getSimpleName());
    /**
     * Directory that ".", ".." and relative names resolve against in resolvePath; the constructor
     * sets it to "/".
     */
    private String currentDir;

    public UserFileSystemView(Session session, Context context) {
        super(context, session.getUsername());
        // Keeps only error messages from this logger, so the debug traces in getFile and
        // resolvePath stay silent.
        log.setLevel(Level.ERROR);
        currentDir = "/";
    }

    private SshFile getRootFile() {
        List<StorageItem> roots = account.getRoots();
        AndroidSshFile root;
        // A single root is exposed as its real directory, while several roots get a virtual "/"
        // built only from the roots list.
        if (roots.size() == 1) {
            StorageItem item = roots.get(0);
            Uri uri;
            DocumentFile document;
            // outside the primary external storage the root is backed by a stored document uri
            if (isExternalPath(item.getPath())
                    && (uri = PreferenceHelper.getTreeUri(context, item.getDocumentId())) != null) {
                document = DocumentFile.fromTreeUri(context, uri);
            } else {
                document = null;
            }
            root = new AndroidSshFile(context, account, document, new File(item.getPath()), "/", roots);
        } else {
            root = new AndroidSshFile(context, account, "/", roots);
        }
        return root;
    }

    private Pair<String, String> resolvePath(String file) {
        List<StorageItem> items = account.getRoots();

        // The returned first element is an absolute normalized virtual path; the second is null
        // when no root matches.
        String virtualDir = file;
        String physicalDir = null;

        if (!virtualDir.equals("/")) {
            // A trailing slash is dropped, so "dir/" resolves like "dir".
            if (virtualDir.endsWith("/")) {
                virtualDir = virtualDir.substring(0, virtualDir.lastIndexOf("/"));
            }
            if (virtualDir.equals(".")) {
                virtualDir = currentDir;
            }
            if (virtualDir.equals("..")) {
                // Steps up one level from currentDir: "/a/b" gives "/a", while "/a" or "/" gives
                // "/" because the last slash is at index 0.
                int point = currentDir.lastIndexOf("/");
                if (point != 0 ) {
                    virtualDir = currentDir.substring(0, point);
                } else {
                    virtualDir = "/";
                }
                file = "";
            } else if (!virtualDir.startsWith("/")) {
                file = virtualDir;
                if (!currentDir.endsWith("/")) {
                    virtualDir = currentDir.concat("/").concat(virtualDir);
                } else {
                    virtualDir = currentDir.concat(virtualDir);
                }
            } else {
                file = virtualDir;
            }
        }

        // Embedded "." and ".." segments are resolved here, and a ".." above the top stays at "/".
        virtualDir = normalizeVirtualPath(virtualDir);

        if (virtualDir.equals("/")) {
            // With several roots "/" has no physical directory; getFile returns the virtual root
            // for it before the physical path is used.
            if (items.size() == 1) {
                physicalDir = new File(items.get(0).getPath(), virtualDir).getAbsolutePath();
            }
        } else if (items.size() == 1) {
            physicalDir = items.get(0).getPath().concat(virtualDir);
        } else if (items.size() > 1) {
            for (StorageItem item : items) {
                String physicalPath = item.getPath();

                if (physicalPath.endsWith("/")) {
                    physicalPath = physicalPath.substring(0, physicalPath.length() - 1);
                }

                // virtualDir starts with "/" and is not "/" here, so index 1 is the first real
                // segment, the volume name.
                String name = virtualDir.split("/")[1];
                String path = null;

                if (name.equals(item.getVolume())) {
                    try {
                        // Root "/mnt/sd/" with volume "SD" and virtual "/SD/dir" gives "/mnt/sd"
                        // plus "/dir", i.e. "/mnt/sd/dir".
                        path = physicalPath.concat(virtualDir.substring(("/" + name).length()));
                    } catch (Exception e) {
                        log.error(e);
                    }
                }

                if (path != null) {
                    physicalDir = path;
                    break;
                }
            }
        }

        if (physicalDir != null) {
            // Joining a root that ends in "/" with a virtual path leaves "//", e.g.
            // "/storage/x//a", collapsed here to "/storage/x/a".
            physicalDir = physicalDir.replaceAll("/+", "/");
        }

        log.debug("after process, virtualDir = " + virtualDir + ", physical dir = " + physicalDir);

        return new Pair<>(virtualDir, physicalDir);
    }

    /**
     * Example: "/a/./b/../c" gives "/a/c", and "/.." or "" gives "/".
     */
    private static String normalizeVirtualPath(String path) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (!segments.isEmpty()) {
                    segments.removeLast();
                }
            } else {
                segments.addLast(segment);
            }
        }
        if (segments.isEmpty()) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append('/').append(segment);
        }
        return builder.toString();
    }

    /**
     * True when the path lies outside the primary external storage directory; if the lookup
     * throws, the root is treated as internal and gets no document.
     */
    private boolean isExternalPath(String physical) {
        try {
            return !physical.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public SshFile getFile(String file) {
        log.debug("getFile, file = " + file);
        return getFile(null, file);
    }

    @Override
    public FileSystemView getNormalizedView() {
        return this;
    }

    @Override
    public SshFile getFile(SshFile baseDir, String file) {
        // Absolute names ignore baseDir; relative ones are appended to its absolute path.
        if (baseDir != null && !file.startsWith("/")) {
            file = baseDir.getAbsolutePath() + "/" + file;
        }
        file = file.replaceAll("/+", "/");
        if (file.equals("/.")) {
            file = "/";
        }
        log.debug("getFile, baseDir: " + baseDir + ", file = " + file);

        List<StorageItem> items = account.getRoots();

        Pair<String, String> paths = resolvePath(file);

        if (paths.first.equals("/")) {
            return getRootFile();
        }

        // A null physical path, from a first segment matching no volume, leaves result null for
        // prepareFile to handle.
        File physical = paths.second != null ? new File(paths.second) : null;

        SshFile result = physical != null ?
                new AndroidSshFile(context, account, null, physical, paths.first, items) : null;

        return prepareFile(file, result);
    }
}
