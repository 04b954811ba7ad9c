/*
 * Wraps the default SharedPreferences in typed getters and setters, and every call fetches them
 * again through preferences(context). Writes use apply unless a commit flag asks save for a
 * synchronous write. Uris are stored in string form, so putUri and getTreeUri round-trip through
 * putString and getString.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's default shared preferences.
 */
public class PreferenceHelper {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    /**
     * Same as getBoolean with a default of false.
     */
    public static boolean isEnabled(Context context, String key) {
        return getBoolean(context, key);
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    /**
     * Never null; a missing key gives an empty set.
     */
    public static Set<String> getStringSet(Context context, String key) {
        // Returns a copy, so changing the set does not alter the one SharedPreferences holds;
        // store changes with putStringSet.
        return new HashSet<>(preferences(context).getStringSet(key, new HashSet<>()));
    }

    /**
     * The tree uri saved under key by putUri, or null.
     */
    public static Uri getTreeUri(Context context, String key) {
        String value = getString(context, key, null);
        // Any stored string is parsed, and nothing checks that it is really a tree uri.
        return value == null ? null : Uri.parse(value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        // Uses apply, which returns before the value reaches disk.
        putInt(context, key, value, false);
    }

    /**
     * With commit set the value is written before the call returns.
     */
    public static void putInt(Context context, String key, int value, boolean commit) {
        save(preferences(context).edit().putInt(key, value), commit);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void putStringSet(Context context, String key, Set<String> value, boolean commit) {
        save(preferences(context).edit().putStringSet(key, value), commit);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            // commit blocks the calling thread until the write finishes, and its boolean result is
            // ignored here; apply writes in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * A null uri removes the key.
     */
    public static void putUri(Context context, String key, Uri uri) {
        if (uri == null) {
            // Removing the key, rather than storing a string for null, lets getTreeUri return null
            // again.
            remove(context, key);
        } else {
            putString(context, key, uri.toString());
        }
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
