package storage;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder shown by the storage browser: either a plain file or a document inside a granted
 * document tree. The sub folders listed once are kept in children until a refresh clears them.
 */
public class BrowserItem {

    private BrowserItem parent;
    private String name;
    private File file;
    private Uri uri;
    private String documentId;
    /**
     * The cached listing. Empty means not yet listed or cleared by a refresh. The live list is
     * returned, so callers fill and clear it.
     */
    private final List<BrowserItem> children = new ArrayList<>();

    public BrowserItem getParent() {
        return parent;
    }

    public void setParent(BrowserItem parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public List<BrowserItem> getChildren() {
        return children;
    }

    /**
     * The granted tree this item's document belongs to, taken from its root; null for plain files.
     */
    public Uri getTreeUri() {
        // Walks up the parents. RootObject overrides this, so a chain whose top is a plain
        // BrowserItem gives null.
        return parent != null ? parent.getTreeUri() : null;
    }

    public boolean isTree() {
        // Needs both the root's tree and this item's own document id. A tree item without an id is
        // not counted.
        return getTreeUri() != null && getDocumentId() != null;
    }

    /**
     * A file item is a directory when its file is one; only folders are listed from a tree.
     */
    public boolean isDirectory() {
        // A set file takes precedence, so an item with both a file and a tree is judged by the
        // file system.
        return file != null ? file.isDirectory() : isTree();
    }
}
