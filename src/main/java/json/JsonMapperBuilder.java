package json;

/**
 * Builds a JsonMapper.
 */
public class JsonMapperBuilder {
    /**
     * Each call returns a new mapper; the builder holds no settings.
     */
    public JsonMapper build() {
        return new JsonMapper();
    }
}
