/*
 * Decides whether a JSON payload equals the current one by walking both structures together.
 * isDuplicate is the entry point, and a null current never counts as a duplicate. same descends
 * through nested objects and arrays and compares the values it reaches with equals.
 */
package jsonutil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares JSON by content: objects match when they hold the same keys with matching values, in
 * any key order; arrays match element by element.
 */
public final class DuplicateChecker {
    private DuplicateChecker() {}

    public static boolean isDuplicate(JSONObject payload, JSONObject current) {
        // A null payload with a non-null current also yields false, through the last check in
        // same.
        return current != null && same(payload, current);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            // Equal sizes plus every key of x being found in y with a matching value means y has
            // no extra keys.
            if (x.length() != y.length()) {
                return false;
            }
            for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!y.has(key) || !same(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            // Order matters here: [1,2] and [2,1] differ at index 0.
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Plain values, and mixed kinds such as an object against an array, compare with equals;
        // an Integer 1 and a Double 1.0 differ, and a null a matches nothing.
        return a != null && a.equals(b);
    }
}
