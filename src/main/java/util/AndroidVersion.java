package util;

import android.os.Build;

/**
 * Compares the running API level with a given one.
 */
public class AndroidVersion {

    /**
     * Inclusive: isAtLeast(Build.VERSION_CODES.O) is true on API 26 itself.
     */
    public static boolean isAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static boolean isAtMost(int version) {
        return Build.VERSION.SDK_INT <= version;
    }

    public static boolean isExactly(int version) {
        return Build.VERSION.SDK_INT == version;
    }
}
