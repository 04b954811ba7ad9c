package util;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import storage.ThemeOption;

/**
 * Ids, timestamps and stored storage settings.
 */
public class StorageUtils {

    public static String createId() {
        // A random version 4 UUID, so ids carry no ordering.
        return UUID.randomUUID().toString();
    }

    /**
     * For example 20240105130709, usable in file names.
     */
    public static String currentTimestamp() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses local
        // time to the second, so two calls within one second give the same text.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Asks the system picker for a folder with read and write access; null when the device has no
     * such picker, as many TVs do.
     */
    public static Intent createOpenTreeIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Checked first, because starting an intent that no activity handles throws.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * The night mode stored by ordinal under "Pref.NightMode"; following the system by default.
     */
    public static ThemeOption.NightMode getNightMode(Context context) {
        int ordinal = PreferenceHelper.getInt(context, "Pref.NightMode", ThemeOption.NightMode.FOLLOW_SYSTEM.ordinal());
        // An ordinal outside the enum throws here, so the order of the NightMode values must stay
        // as it is stored.
        return ThemeOption.NightMode.values()[ordinal];
    }
}
