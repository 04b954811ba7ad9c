package storage;

public class ThemeOption {
    public enum NightMode {
        /**
         * Each mode carries its own int value; FOLLOW_SYSTEM uses -1.
         */
        NOT_NIGHT(1), NIGHT(2), FOLLOW_SYSTEM(-1), AUTO_BATTERY(3);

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
