package listeners;

/**
 * Told when the check box of the SSID row at a list position changes.
 */
public interface SsidCheckListener {
    /**
     * checked is the box's new state at that row position.
     */
    void onSsidCheckedChanged(int position, boolean checked);
}
