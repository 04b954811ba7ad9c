/*
 * Keeps running totals for one tracker. record and recordUpload each bump their own counter, then
 * share add to sum the duration and overwrite the last result, all under the instance lock.
 */
package tracking;

/**
 * Counts recorded reports and uploads, sums their durations and keeps the last result.
 */
public class StatsStore {
    private int reports;
    private int uploads;
    /**
     * Durations are added as given, so a negative duration lowers the total.
     */
    private long totalDuration;
    private String lastResult;

    public synchronized void record(String result, long duration) {
        reports++;
        add(result, duration);
    }

    public synchronized void recordUpload(String result, long duration) {
        uploads++;
        add(result, duration);
    }

    /**
     * Not synchronized itself; it is called only from the two synchronized recorders, which
     * already hold the lock.
     */
    private void add(String result, long duration) {
        totalDuration += duration;
        lastResult = result;
    }

    public synchronized int getReports() {
        return reports;
    }

    public synchronized int getUploads() {
        return uploads;
    }

    public synchronized long getTotalDuration() {
        return totalDuration;
    }

    public synchronized String getLastResult() {
        return lastResult;
    }
}
