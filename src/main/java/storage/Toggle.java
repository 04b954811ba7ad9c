/*
 * Named option with an enabled flag and a checked flag. Equality rests on the name alone, so
 * toggles with the same name but different flags are equal. A toggle built with the two-argument
 * constructor starts unchecked.
 */
package storage;

public class Toggle {
    private String name;
    private boolean enabled;
    private boolean checked;

    public Toggle(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Toggle)) {
            return false;
        }
        Toggle other = (Toggle)obj;
        // Throws NullPointerException when the other toggle's name is null.
        return other.name.equals(this.name);
    }

    public Toggle(String name, boolean enabled, boolean checked) {
        this.name = name;
        this.enabled = enabled;
        this.checked = checked;
    }
}
