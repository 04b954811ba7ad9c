/*
 * Checks that TaskQueue runs tasks in order and that upload and report results are recorded only
 * in the stats trackers whose ids the tasks were given. Every task shares one JsonSource backed by
 * the json field. runAll adds a final NullTask that raises the done flag and then polls, idling
 * the main looper, until the flag is up; tasks run in order, so by then all earlier tasks have
 * finished.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsRegistry;
import tracking.StatsStore;
import tracking.StatsTracker;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    private JSONObject json;
    private final BaseTask.JsonSource source = new BaseTask.JsonSource() {
        @Override public void setJson(JSONObject object) { json = object; }
        @Override public JSONObject getJson() { return json; }
    };
    /**
     * Raised by runAll's final task and polled by its loop.
     */
    private final boolean[] done = {false};

    private StatsStore tracker(String id) {
        StatsTracker tracker = new StatsTracker(id);
        // Each tracker is registered with the shared StatsRegistry; the test reads the counts from
        // its store.
        StatsRegistry.init().addTracker(tracker);
        return tracker.getStore();
    }

    private void runAll(TaskQueue queue) throws InterruptedException {
        queue.enqueue(new NullTask(source) {
            @Override protected void notifyResult(String result) {
                super.notifyResult(result);
                done[0] = true;
            }
        });
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so results
        // posted to it are handled.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    @Test
    public void runsTasksInOrderAndRecordsWithMatchingTrackers() throws Exception {
        StatsStore mine = tracker("mine");
        StatsStore other = tracker("other");
        HashSet<String> filters = new HashSet<>(Arrays.asList("mine"));
        TaskQueue queue = new TaskQueue();
        queue.enqueue(new UploadTask(source, filters, new JSONObject("{\"a\":1,\"b\":[2]}"), 5));
        // The same JSON with its keys in a different order; mine counts one upload and a total
        // duration of 8, which is 5 plus the report's 3, so this upload's 7 is not recorded.
        queue.enqueue(new UploadTask(source, filters, new JSONObject("{\"b\":[2],\"a\":1}"), 7));
        ReportTask report = new ReportTask(source, filters, new JSONObject("{\"r\":true}"), 3);
        // The set is cleared after the tasks that share it are built, yet mine still records them,
        // so each task keeps the filters it was given.
        filters.clear();
        queue.enqueue(report);
        queue.enqueue(new NullTask(source));
        // An equal JSON with the filter other is counted on other, once.
        queue.enqueue(new UploadTask(source, new HashSet<>(Arrays.asList("other")), new JSONObject("{\"a\":1,\"b\":[2]}"), 1));
        runAll(queue);

        assertEquals(1, mine.getUploads());
        assertEquals(1, mine.getReports());
        assertEquals(8, mine.getTotalDuration());
        assertEquals("{\"r\":true}", mine.getLastResult());
        assertEquals(1, other.getUploads());
        assertEquals(0, other.getReports());
        assertNull(json);
    }
}
