/*
 * Task that turns its payload into a JSON string in the background. Once done, it records that
 * string with the duration in each StatsTracker whose id is in filters, then notifies the
 * listener. Nothing is recorded when StatsRegistry returns no instance.
 */
package task;

import stats.StatsRegistry;
import tracking.StatsTracker;

import java.util.HashSet;

import org.json.JSONObject;

public class ReportTask extends JsonTask {
    public ReportTask(JsonSource source, HashSet<String> filters, JSONObject payload, long duration) {
        super(source, filters, payload, duration);
    }

    private void report(String result) {
        StatsRegistry registry = StatsRegistry.getInstance();
        if (registry == null) {
            return;
        }
        for (StatsTracker tracker : registry.getTrackers()) {
            if (filters.contains(tracker.getId())) {
                tracker.getStore().record(result, duration);
            }
        }
    }

    @Override
    protected void notifyResult(String result) {
        // Recording first means the listener, such as TaskQueue starting its next task, runs only
        // after the stats are stored.
        report(result);
        super.notifyResult(result);
    }

    protected String runInBackground(Object... params) {
        return payload.toString();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String)result);
    }
}
