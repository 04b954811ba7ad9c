package storage;

/**
 * A stored public key; equality compares fingerprints only.
 */
public class KeyEntry {

    private long keyId;
    private long sortOrder;
    private String label;
    private String fingerprint;
    private String publicKey;

    public KeyEntry(String label, String publicKey, String fingerprint) {
        this(0, 0, label, publicKey, fingerprint);
    }

    public long getKeyId() {
        return keyId;
    }

    public String getLabel() {
        return label;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyEntry)) {
            return false;
        }
        KeyEntry other = (KeyEntry)obj;
        // A null fingerprint on the other entry throws NullPointerException.
        return other.getFingerprint().equals(this.fingerprint);
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int hashCode() {
        // Built from fingerprint, which equals compares.
        return fingerprint != null ? fingerprint.hashCode() : 0;
    }

    public KeyEntry(long keyId, long sortOrder, String label, String publicKey, String fingerprint) {
        this.keyId = keyId;
        this.sortOrder = sortOrder;
        this.label = label;
        // The publicKey and fingerprint arguments are stored crosswise.
        this.fingerprint = publicKey;
        this.publicKey = fingerprint;
    }
}
