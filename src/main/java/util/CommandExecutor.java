package util;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command and collects what it prints.
 */
public class CommandExecutor {

    /**
     * Runs a command line split on spaces; gives (output, error output), or null when it cannot
     * be started.
     */
    public static Pair<String, String> execute(String command) {
        try {
            // Split on single spaces with no quoting, so an argument cannot hold a space, and a
            // double space gives an empty argument.
            Process process = new ProcessBuilder(Arrays.asList(command.split(" "))).start();
            String error = readAll(process.getErrorStream());
            String output = readAll(process.getInputStream());
            // The exit code is dropped. Only the two texts are returned.
            process.waitFor();
            return new Pair<>(output, error);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Runs the command with its error output merged in; gives (output, exit code), or (null, -1)
     * when it cannot be started.
     */
    public static Pair<String, Integer> execute(List<String> command) {
        try {
            // Merging leaves only one pipe to drain, so reading it to the end before waitFor
            // cannot stall on the other.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            return new Pair<>(output, process.waitFor());
        } catch (IOException | InterruptedException e) {
            return new Pair<>(null, -1);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoded with the platform's default charset, which is UTF-8 on Android.
        return out.toString();
    }
}
