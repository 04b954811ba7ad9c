/*
 * Checked exception for fetch failures, with or without a message.
 */
package fetch;

public final class FetchException extends Exception {
    public FetchException() {}

    public FetchException(String content) {
        super(content);
    }
}
