/*
 * Task that writes its payload into the shared JsonSource unless DuplicateChecker reports that it
 * matches what the source already holds. It returns the payload string when it writes and null
 * when it skips. On completion it records a non-empty result with the duration in the upload store
 * of every StatsTracker in filters, so skipped duplicates record nothing. The listener is notified
 * either way.
 */
package task;

import android.text.TextUtils;

import jsonutil.DuplicateChecker;
import stats.StatsRegistry;
import tracking.StatsTracker;

import java.util.HashSet;

import org.json.JSONObject;

public class UploadTask extends JsonTask {
    public UploadTask(JsonSource source, HashSet<String> filters, JSONObject payload, long duration) {
        super(source, filters, payload, duration);
    }

    private void report(String result) {
        StatsRegistry registry = StatsRegistry.getInstance();
        if (registry == null) {
            return;
        }
        for (StatsTracker tracker : registry.getTrackers()) {
            if (filters.contains(tracker.getId())) {
                tracker.getStore().recordUpload(result, duration);
            }
        }
    }

    @Override
    protected void notifyResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            report(result);
        }
        super.notifyResult(result);
    }

    protected String runInBackground(Object... params) {
        // Nothing to store when the payload matches what the source already holds
        if (DuplicateChecker.isDuplicate(payload, source.getJson())) {
            return null;
        }
        // The write happens on the background thread before the string is returned, so the source
        // already holds the payload when onPostExecute reports it.
        source.setJson(payload);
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
