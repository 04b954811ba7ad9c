/*
 * Holds one stored key: its own id, the owning user id, a label, the key path and a comment.
 * Identity rests on the key path alone, and hashCode agrees with equals. Two entries with
 * different ids, labels or comments are therefore equal when their paths match, and collection
 * lookups such as contains or remove find entries by path.
 */
package storage;

/**
 * A stored public key; equality compares key paths only.
 */
public class KeyEntry {

    /**
     * Both ids are 0 after the three-argument constructor; setKeyId and setUserId fill them later.
     */
    private long keyId;
    private long userId;
    private String label;
    private String keyPath;
    private String comment;

    public KeyEntry(String label, String keyPath, String comment) {
        this(0, 0, label, keyPath, comment);
    }

    public long getKeyId() {
        return keyId;
    }

    public String getLabel() {
        return label;
    }

    public String getComment() {
        return comment;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before the cast.
        if (!(obj instanceof KeyEntry)) {
            return false;
        }
        KeyEntry other = (KeyEntry)obj;
        // A null key path on the other entry throws NullPointerException.
        return other.getKeyPath().equals(this.keyPath);
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        // Built from keyPath, which equals compares.
        return keyPath != null ? keyPath.hashCode() : 0;
    }

    public KeyEntry(long keyId, long userId, String label, String keyPath, String comment) {
        this.keyId = keyId;
        this.userId = userId;
        this.label = label;
        this.keyPath = keyPath;
        this.comment = comment;
    }
}
