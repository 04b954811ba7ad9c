/*
 * Carries one logged SFTP packet. Every field is fixed at construction except the id, which only
 * setId changes. The getters return each field unchanged.
 */
package storage;

/**
 * One SFTP request or reply, a row of the Room table "log". Direction 0 is a request from the
 * client, 1 a reply to it.
 */
public class LogEvent {
    /**
     * Stays 0 after construction until setId assigns it.
     */
    private long id;
    private final String timestamp;
    private final int direction;
    private final int pktType;
    private final int requestIdentifier;
    private final String username;
    private final String ip;
    private final int pktStatus;
    private final String arg1;
    private final String arg2;

    /**
     * Takes every column except the id, with no checks, so null strings such as arg1 and arg2 are
     * stored as given.
     */
    public LogEvent(String timestamp, int direction, int pktType, int requestIdentifier, String username,
                    String ip, int pktStatus, String arg1, String arg2) {
        this.timestamp = timestamp;
        this.direction = direction;
        this.pktType = pktType;
        this.requestIdentifier = requestIdentifier;
        this.username = username;
        this.ip = ip;
        this.pktStatus = pktStatus;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getDirection() {
        return direction;
    }

    public int getPktType() {
        return pktType;
    }

    public int getRequestIdentifier() {
        return requestIdentifier;
    }

    public String getUsername() {
        return username;
    }

    public String getIp() {
        return ip;
    }

    public int getPktStatus() {
        return pktStatus;
    }

    public String getArg1() {
        return arg1;
    }

    public String getArg2() {
        return arg2;
    }
}
