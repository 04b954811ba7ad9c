/*
 * Holds one user's login name, password, display name, email, sort order, activity and permission
 * flags, plus its storage roots and keys. The ssh flag is derived from the username by
 * applyUsername, which both the full constructor and setUsername go through, so changing the name
 * recomputes it. enableSsh sets the flag directly. swapOrders exchanges sort positions between two
 * profiles, and createDefault builds a fresh anonymous profile.
 */
package storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the server (a row of the user table); the ssh flag follows the username when set
 * through applyUsername.
 */
public class ConnectionProfile {

    /**
     * The no-argument constructor starts each of these flags at false; the full constructor sets
     * them from its arguments, with ssh derived from the username.
     */
    private boolean notificationEnabled;
    private boolean canShowHiddenFiles;
    private boolean passwordAuthDisabled;
    private boolean ssh;
    /**
     * Both lists start empty under every constructor, because the full constructor leaves them at
     * these initial values; setRoots and setKeys replace them with the caller's list object.
     */
    private List<StorageItem> roots = new ArrayList<>();
    private List<KeyEntry> keys = new ArrayList<>();
    private long id;
    private String password;
    private boolean active;
    private String email;
    private String username;
    /**
     * Sort position among profiles; swapOrders exchanges it between two of them.
     */
    private int order;
    private String name;

    public ConnectionProfile() {
        this.notificationEnabled = false;
        this.canShowHiddenFiles = false;
        this.passwordAuthDisabled = false;
        this.ssh = false;
    }

    /**
     * Swaps only the order values of the two profiles.
     */
    public static void swapOrders(ConnectionProfile left, ConnectionProfile right) {
        // Example: left with order 2 and right with order 5 end as left 5 and right 2; the local
        // keeps left's old value, which the first setOrder call overwrites.
        int order = left.getOrder();
        left.setOrder(right.getOrder());
        right.setOrder(order);
    }

    /**
     * Each call builds a new instance, so a caller can change the result without affecting later
     * defaults.
     */
    public static ConnectionProfile createDefault() {
        // A default ssh profile with id 0, name "Anonymous" and order 0.
        ConnectionProfile profile = new ConnectionProfile(0, "ssh", "", false, "Anonymous", false, "", false, false, 0);
        profile.ssh = true;
        return profile;
    }

    /**
     * The only place the username field is assigned, so ssh is recomputed whenever the name
     * changes through the constructor or setUsername.
     */
    private void applyUsername(String username) {
        this.username = username;
        // ssh becomes true only for exactly "ssh"; the comparison is case-sensitive and a null
        // username gives false.
        this.ssh = "ssh".equals(username);
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setKeys(List<KeyEntry> keys) {
        this.keys = keys;
    }

    /**
     * Goes through applyUsername so ssh follows the new name; assigning the field directly would
     * leave ssh at its old value.
     */
    public void setUsername(String username) {
        applyUsername(username);
    }

    public boolean canShowHiddenFiles() {
        return canShowHiddenFiles;
    }

    public List<StorageItem> getRoots() {
        return roots;
    }

    public int getOrder() {
        return order;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public List<KeyEntry> getKeys() {
        return keys;
    }

    public String getUsername() {
        return username;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSsh() {
        return ssh;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isPasswordAuthDisabled() {
        return passwordAuthDisabled;
    }

    public void setRoots(List<StorageItem> roots) {
        this.roots = roots;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void enableSsh(boolean ssh) {
        this.ssh = true;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCanShowHiddenFiles(boolean canShowHiddenFiles) {
        this.canShowHiddenFiles = canShowHiddenFiles;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long profileId) {
        this.id = profileId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordAuthDisabled(boolean passwordAuthDisabled) {
        this.passwordAuthDisabled = passwordAuthDisabled;
    }

    /**
     * The username is not stored directly but passed to applyUsername, so ssh is derived from it
     * rather than passed in; createDefault builds on this with the username "ssh".
     */
    public ConnectionProfile(long id, String username, String password, boolean active, String name, boolean notificationEnabled, String email, boolean canShowHiddenFiles, boolean passwordAuthDisabled, int order) {
        this.id = id;
        applyUsername(username);
        this.password = password;
        this.active = active;
        this.name = name;
        this.notificationEnabled = notificationEnabled;
        this.email = email;
        this.canShowHiddenFiles = canShowHiddenFiles;
        this.passwordAuthDisabled = passwordAuthDisabled;
        this.order = order;
    }
}
