/*
 * Static helpers with no shared state. They delete and read files, handle text that may be null,
 * query connectivity and the device type through system services, format byte sizes, and look up
 * the locale.
 */
package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Device, file and text helpers.
 */
public class DeviceUtils {

    /**
     * context is unused. The result is File.delete's own, false when nothing was deleted.
     */
    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }

    /**
     * The whole file as UTF-8 text, or an empty string when it cannot be read.
     */
    public static String readFileAsString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file, an unreadable file and an empty file all give an empty string, so
            // callers cannot tell them apart.
            return "";
        }
    }

    public static String normalize(String text) {
        // Null stays null; otherwise only leading and trailing whitespace is removed.
        return text == null ? null : text.trim();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and having no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // The unit index is the floor of the size's log to base 1024. For example, 1536 gives 1,
        // shown as "1.5 KB", and 5000000 gives 2, shown as "4.8 MB". Sizes below 1024 return
        // earlier, so unit - 1 is never negative.
        int unit = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screen layouts count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTelevision(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static Locale getLocale(Configuration configuration) {
        // The first entry of the configuration's locale list, which is the user's top choice.
        return configuration.getLocales().get(0);
    }
}
