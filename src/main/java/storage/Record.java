/*
 * Mutable holder for an integer code with a label and a string value.
 */
package storage;

public class Record  {
    public String value;
    public String label;
    public int code;

    public Record(int code, String label, String value) {
        this.code = code;
        this.label = label;
        this.value = value;
    }
}
