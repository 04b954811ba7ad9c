package storage;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * The root folder of a storage volume. A volume with a persisted uri is browsed through the
 * document tree granted for its root (uri and treeDocumentId, null until granted); the others are
 * browsed as plain files.
 */
public class RootObject extends BrowserItem {

    private final boolean internalStorage;
    private final Uri persistedUri;
    private final Intent intent;
    /**
     * Null until a grant is taken up. Together with getUri, it decides whether isTree is true for
     * this root.
     */
    private String treeDocumentId;
    private long totalSpace;
    private long freeSpace;

    /**
     * The volume name becomes the item's name, so getVolumeName and getName always agree.
     */
    public RootObject(String volumeName, File file, boolean internalStorage, Uri persistedUri, Intent intent) {
        setName(volumeName);
        setFile(file);
        this.internalStorage = internalStorage;
        this.persistedUri = persistedUri;
        this.intent = intent;
    }

    public String getVolumeName() {
        return getName();
    }

    public boolean isInternalStorage() {
        return internalStorage;
    }

    /**
     * The tree uri that access to this root is granted and persisted under, or null when the
     * volume needs no grant.
     */
    public Uri getPersistedUri() {
        return persistedUri;
    }

    /**
     * The system's request for access to this root, or null when it has none. Always the same
     * instance.
     */
    public Intent getIntent() {
        return intent;
    }

    public String getTreeDocumentId() {
        return treeDocumentId;
    }

    public void setTreeDocumentId(String treeDocumentId) {
        this.treeDocumentId = treeDocumentId;
    }

    /**
     * Null until the uri of a grant is set on this root.
     */
    public String getUriString() {
        return getUri() == null ? null : getUri().toString();
    }

    @Override
    public Uri getTreeUri() {
        // A root is the top of its tree, so this ends the walk that BrowserItem.getTreeUri makes
        // up the parents.
        return getUri();
    }

    @Override
    public String getDocumentId() {
        // The root's document id is the tree's own, so isTree on a root is true only once both uri
        // and treeDocumentId are set.
        return treeDocumentId;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Both values are in bytes and stay zero until set. They are set together so they come from
     * one measurement.
     */
    public void setSpace(long totalSpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
    }
}
