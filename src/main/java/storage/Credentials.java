/*
 * Public pair of a version string and its content string.
 */
package storage;

public class Credentials {

    public String version, content;

    public Credentials(String version, String content) {
        this.version = version;
        this.content = content;
    }
}
