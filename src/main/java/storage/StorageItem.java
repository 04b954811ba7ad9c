/*
 * Describes one storage root: its path, volume name, document id, writable flag, and row and
 * parent ids. It also resolves paths inside such roots to DocumentFile objects. findDocument picks
 * the root: with exactly one storage it uses that root for the whole path, otherwise it matches
 * the path's first segment against each item's volume. resolveDocument then loads the tree URI for
 * the root's document id from PreferenceHelper and walks the rest of the path with findFile.
 * Equality and hash rest on the path alone.
 */
package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import util.PreferenceHelper;

import java.util.List;

public class StorageItem {

    private long rowId;
    private String path;
    private long parentId;
    private boolean writable;
    private String volume;
    private String documentId;

    public StorageItem(String path, String documentId, boolean writable) {
        this(0, 0, path, null, documentId, writable);
    }

    /**
     * Returns null when storages is empty, when no volume matches, or when resolution fails; the
     * document == null test keeps the first matching item when several share a volume.
     */
    public static DocumentFile findDocument(Context context, List<StorageItem> storages, String path) {
        DocumentFile document = null;
        if (storages.size() == 1) {
            document = resolveDocument(context, storages.get(0), path);
        } else {
            for (StorageItem item : storages) {
                // For "/vol/a/b", split gives ["", "vol", "a", "b"], so split[1] is "vol"; the
                // rest, "/a/b", is resolved in that storage. The root "/" names no volume.
                String[] split = path.split("/");
                String vol = split.length > 1 ? split[1] : "";
                if (vol.equals(item.getVolume()) && document == null) {
                    // For "/vol/a/b" indexOf gives 1, so the substring starts at 1 + 3 = 4 and
                    // yields "/a/b".
                    int index = path.indexOf(vol);
                    document = resolveDocument(context, item, path.substring(index + vol.length()));
                }
            }
        }
        return document;
    }

    /**
     * Returns the tree root itself for an empty path or "/", and null when no tree URI is found
     * for the document id.
     */
    public static DocumentFile resolveDocument(Context context, StorageItem storage, String path) {
        String documentId = storage.getDocumentId();
        Uri treeUri = PreferenceHelper.getTreeUri(context, documentId);
        if (treeUri == null) {
            return null;
        }
        DocumentFile docFile = DocumentFile.fromTreeUri(context, treeUri);
        if (!path.isEmpty() && !path.equals("/")) {
            // Drops the leading slash so the first split segment is a real name rather than the
            // empty string.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // Walk down one path segment at a time; only a fully resolved path is returned
            String[] split = path.split("\\/");
            for (int i = 0; i < split.length && docFile != null; i++) {
                docFile = docFile.findFile(split[i]);
                // Example: "a/b" splits into ["a", "b"]; "a" is found, then "b", and at i == 1 the
                // file for "b" is returned. If "a" is missing, docFile becomes null, the loop
                // stops, and null is returned.
                if (i == split.length - 1 && docFile != null) {
                    return docFile;
                }
            }
            return null;
        }
        return docFile;
    }

    public String getPath() {
        return path;
    }

    public String getVolume() {
        return volume;
    }

    public long getRowId() {
        return rowId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StorageItem)) {
            return false;
        }
        StorageItem other = (StorageItem)obj;
        return other.getPath().equals(this.path);
    }

    public String getDocumentId() {
        return documentId;
    }

    public long getParentId() {
        return parentId;
    }

    public boolean isWritable() {
        return writable;
    }

    @Override
    public int hashCode() {
        // Built from path, which equals compares.
        return path != null ? path.hashCode() : 0;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public StorageItem(String path, String volume, String documentId, boolean writable) {
        this(0, 0, path, volume, documentId, writable);
    }

    /**
     * The shorter constructors delegate here with both ids 0; the three-argument one also leaves
     * volume null, so that item only resolves through findDocument's single-storage branch.
     */
    public StorageItem(long rowId, long parentId, String path, String volume, String documentId, boolean writable) {
        this.rowId = rowId;
        this.parentId = parentId;
        this.path = path;
        this.volume = volume;
        this.documentId = documentId;
        this.writable = writable;
    }
}
