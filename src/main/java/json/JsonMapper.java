package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON object and hands it to the requested type's JSONObject constructor.
 */
public class JsonMapper {
    /**
     * Package-private: get instances from JsonMapperBuilder.
     */
    JsonMapper() {}

    public <T> T parse(String raw, Class<T> type) {
        JSONObject object;
        try {
            object = new JSONObject(raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed JSON", e);
        }
        try {
            // The type needs a public constructor taking one JSONObject; otherwise this throws
            // IllegalArgumentException.
            return type.getConstructor(JSONObject.class).newInstance(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map JSON to " + type.getName(), e);
        }
    }
}
