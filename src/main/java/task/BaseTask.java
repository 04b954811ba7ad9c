/*
 * Base for AsyncTask jobs that read or write JSON through a shared JsonSource. A subclass produces
 * a String in the background. onPostExecute passes it to notifyResult, which subclasses may extend
 * and which tells the registered TaskListener that the task finished. executeOn runs the task on a
 * given executor.
 */
package task;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class BaseTask extends AsyncTask {

    private TaskListener listener;

    protected final JsonSource source;

    public interface TaskListener {
        void onTaskDone(BaseTask task);
    }

    public interface JsonSource {
        void setJson(JSONObject object);
        JSONObject getJson();
    }

    public BaseTask(JsonSource source) {
        super();
        this.source = source;
    }

    /**
     * The listener receives the task, not the result string; with no listener set, completion goes
     * unreported.
     */
    protected void notifyResult(String result) {
        if (listener != null) {
            listener.onTaskDone(this);
        }
    }

    public void executeOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String)result);
    }
}
