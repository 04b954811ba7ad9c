package util;

import java.net.InetAddress;

/**
 * Network name and address helpers.
 */
public class NetworkUtils {

    /**
     * The SSID without the quotes Android puts around it, or null when there is none, for example
     * while the system reports "<unknown ssid>".
     */
    public static String normalizeSsid(String ssid) {
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return null;
        }
        // Only a matching pair of surrounding quotes is removed. A lone quote character is kept.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // An empty name, or one that was only a pair of quotes, gives null.
        return ssid.isEmpty() ? null : ssid;
    }

    /**
     * True for private, link-local and loopback addresses.
     */
    public static boolean isLocalAddress(String host) {
        try {
            // Host names are resolved here, which may block on a DNS lookup. Any failure gives
            // false.
            InetAddress address = InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
