/*
 * Checks that the reader's converters always close the response body: JsonConverter after parsing,
 * and also when parsing fails, and CloseOnlyConverter, which returns null. body() wraps a string
 * in a stream whose close() sets the closed flag.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import http.ResponseContent;

public class ConverterTest {
    /**
     * JUnit makes a new instance for each test, so this starts false every time.
     */
    private boolean closed;

    private ResponseContent body(String text) {
        return new ResponseContent(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
            @Override public void close() {
                closed = true;
            }
        });
    }

    @Test
    public void jsonConverterParsesTheBodyAndClosesIt() throws Exception {
        // The non-ASCII name checks that the UTF-8 bytes are decoded as UTF-8.
        assertEquals("ü", new JsonConverter().convert(body("{\"name\":\"ü\",\"n\":2}")).getJson().getString("name"));
        assertTrue(closed);
    }

    @Test
    public void jsonConverterClosesTheBodyWhenTheJsonIsMalformed() {
        try {
            // The JSON is cut off after the key, so parsing must throw IllegalArgumentException,
            // after which the body is still closed.
            new JsonConverter().convert(body("{\"name\":"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(closed);
    }

    @Test
    public void closeOnlyConverterDiscardsTheBody() {
        assertNull(new CloseOnlyConverter().convert(body("ignored")));
        assertTrue(closed);
    }
}
