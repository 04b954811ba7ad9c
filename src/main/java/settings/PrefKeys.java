package settings;

/**
 * Preference keys shared by the settings screens and the triggers that read them.
 */
public class PrefKeys {
    /**
     * Saved values are read back by this exact string, so renaming it leaves them unread.
     */
    public static final String WIFI_START_ENABLED = "garnovan.sshserver.StartOnWifiDetected";
}
