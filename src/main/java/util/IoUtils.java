package util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stream and path helpers.
 */
public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure while closing is dropped. A null closeable is skipped.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the whole stream to the file, replacing its content.
     */
    public static void copy(InputStream in, File file) {
        // FileOutputStream truncates an existing file. The input stream is left open for the
        // caller.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException. The cause stays attached.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the buffer as far as the stream goes and returns the number of bytes read.
     */
    public static int read(InputStream in, byte[] buffer) {
        try {
            int total = 0;
            int count;
            // One read may return fewer bytes than asked for, so this loops until the buffer is
            // full or the stream ends.
            while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) != -1) {
                total += count;
            }
            // Less than buffer.length only when the stream ended early. An empty buffer gives 0.
            return total;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the whole buffer; a stream that ends first throws.
     */
    public static void readFully(InputStream in, byte[] buffer) {
        if (read(in, buffer) < buffer.length) {
            throw new UncheckedIOException(new EOFException("Premature end of stream"));
        }
    }

    /**
     * The file system path of a document tree uri such as ".../tree/primary:Music", or null when
     * its volume is not known.
     */
    public static String getPath(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // A limit of 2 keeps any further colons inside the path part.
        String[] split = documentId.split(":", 2);
        // A document id with no colon names the volume's root.
        String relative = split.length > 1 ? split[1] : "";
        File root;
        // Primary maps to the external storage directory. Any other volume is looked up by its id
        // under /storage.
        if ("primary".equalsIgnoreCase(split[0])) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = new File("/storage", split[0]);
            if (!root.exists()) {
                return null;
            }
        }
        // For example, "primary:Music" gives the external storage directory plus "/Music", and
        // "primary:" gives the directory itself.
        return relative.isEmpty() ? root.getAbsolutePath() : new File(root, relative).getAbsolutePath();
    }
}
