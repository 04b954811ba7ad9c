/*
 * Holds one parsed JSONObject and returns that same object from getJson.
 */
package json;

import org.json.JSONObject;

/**
 * A parsed JSON object.
 */
public class JsonData {
    private final JSONObject json;

    public JsonData(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
