/*
 * Discards a response by closing it, yielding null as the result.
 */
package reader;

import http.ResponseContent;

public class CloseOnlyConverter implements Converter<ResponseContent, Void> {
    @Override
    public Void convert(ResponseContent reader) {
        reader.close();
        return null;
    }
}
