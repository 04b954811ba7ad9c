/*
 * Runs BaseTask jobs in sequence. enqueue makes the queue the task's listener and starts the task
 * at once if nothing is running. Each finished task's callback clears running and starts the next
 * one. running is non-null while a task is in flight, so tasks start one at a time even though
 * they share one executor.
 */
package task;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs queued tasks one after another on a single worker thread.
public class TaskQueue implements BaseTask.TaskListener {

    private final ArrayDeque<BaseTask> pending = new ArrayDeque<>();
    private BaseTask running = null;
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    /**
     * One core and maximum thread; the one-second keep-alive applies only to threads above the
     * core size, so it does not end this worker.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);

    private void runNext() {
        // poll returns null on an empty queue, leaving running null so the next enqueue starts at
        // once.
        BaseTask next = pending.poll();
        running = next;
        if (next != null) {
            next.executeOn(executor);
        }
    }

    @Override
    public void onTaskDone(BaseTask task) {
        running = null;
        runNext();
    }

    public void enqueue(BaseTask task) {
        task.setListener(this);
        pending.add(task);
        if (running == null) {
            runNext();
        }
    }
}
