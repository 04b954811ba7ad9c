/*
 * Adds the fixed inputs of a JSON job to BaseTask: the tracker ids to match, the JSON payload and
 * a duration.
 */
package task;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class JsonTask extends BaseTask {

    protected final HashSet<String> filters;
    protected final JSONObject payload;
    protected final long duration;

    public JsonTask(JsonSource source, HashSet<String> filters, JSONObject payload, long duration) {
        super(source);
        // Copies the set, so later changes to the caller's set do not reach this task.
        this.filters = new HashSet<>(filters);
        this.payload = payload;
        this.duration = duration;
    }
}
