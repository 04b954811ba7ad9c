/*
 * Pairs a display label and list position with a night-mode choice. Each NightMode constant
 * carries the matching AppCompatDelegate mode constant in value, as the int form AppCompatDelegate
 * works with.
 */
package storage;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeOption {
    public enum NightMode {
        NOT_NIGHT(AppCompatDelegate.MODE_NIGHT_NO), NIGHT(AppCompatDelegate.MODE_NIGHT_YES),
        FOLLOW_SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), AUTO_BATTERY(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);

        public int value;
        NightMode(int value) {
            this.value = value;
        }
    }

    public String label;
    public NightMode mode;
    public int position;

    public ThemeOption(String label, NightMode mode, int position) {
        this.label = label;
        this.mode = mode;
        this.position = position;
    }
}
