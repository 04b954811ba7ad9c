/*
 * Wraps an input stream as a response body and decodes it into text. readString reads the stream
 * to its end in memory and decodes it as UTF-8, so a second call returns only what is left. close
 * releases the stream and ignores any IOException.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A response body, read as UTF-8 text; closing it closes the stream.
 */
public class ResponseContent implements Closeable {
    private final InputStream stream;

    public ResponseContent(InputStream stream) {
        this.stream = stream;
    }

    public String readString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // Each pass reads up to 8192 bytes and copies the n bytes it got, until read returns
            // -1 at end of stream; for example, 20000 bytes may arrive as 8192, 8192 and 3616.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so callers need no try/catch; the
            // bytes read before it are dropped.
            throw new UncheckedIOException(e);
        }
        // Bytes that are not valid UTF-8 are replaced by the replacement character instead of
        // causing an error.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
