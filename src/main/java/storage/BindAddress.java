package storage;

/**
 * An address the server can be reached on, with the name of its network interface.
 */
public class BindAddress {
    private final String host;
    private final String interfaceName;

    /**
     * Neither value is checked, so a null host or interface name is kept as given.
     */
    public BindAddress(String host, String interfaceName) {
        this.host = host;
        this.interfaceName = interfaceName;
    }

    public String getHost() {
        return host;
    }
}
