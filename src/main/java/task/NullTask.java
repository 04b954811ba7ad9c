/*
 * Background task that clears the source's JSON by setting it to null and yields a null result.
 */
package task;

public class NullTask extends BaseTask {
    public NullTask(JsonSource source) {
        super(source);
    }

    protected String runInBackground(Object... params) {
        source.setJson(null);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }
}
