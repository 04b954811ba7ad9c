/*
 * Reads a response's whole body as text and parses it into JsonData with one shared mapper,
 * closing the response whether parsing succeeds or throws.
 */
package reader;

import json.JsonData;
import json.JsonMapper;
import json.JsonMapperBuilder;

import http.ResponseContent;

public class JsonConverter implements Converter<ResponseContent, JsonData> {
    private static final JsonMapper mapper = new JsonMapperBuilder().build();

    @Override
    public JsonData convert(ResponseContent reader) {
        try {
            return mapper.parse(reader.readString(), JsonData.class);
        } finally {
            reader.close();
        }
    }
}
