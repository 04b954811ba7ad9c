package zc;

import java.util.Map;

/**
 * Interface to access the MDC context map.
 */
public interface MDCAdapter {
    public void put(String key, String val);
    public String get(String key);
    public void remove(String key);
    /**
     * Returns a map with the context's entries rather than the live map.
     */
    public Map<String, String> getCopyOfContextMap();
}
