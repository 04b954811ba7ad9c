/*
 * Holds one process-wide registry of stats trackers. init creates it at most once under the class
 * lock and returns it on every later call. getInstance reads the volatile field without locking.
 */
package stats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tracking.StatsTracker;

/**
 * Process-wide list of stats trackers; getInstance returns null until init is called.
 */
public final class StatsRegistry {
    private static volatile StatsRegistry instance;

    /**
     * A copy-on-write list, so getTrackers can be iterated while another thread adds trackers.
     */
    private final List<StatsTracker> trackers = new CopyOnWriteArrayList<>();

    private StatsRegistry() {}

    public static StatsRegistry getInstance() {
        return instance;
    }

    public static synchronized StatsRegistry init() {
        if (instance == null) {
            instance = new StatsRegistry();
        }
        return instance;
    }

    public void addTracker(StatsTracker tracker) {
        trackers.add(tracker);
    }

    public List<StatsTracker> getTrackers() {
        return trackers;
    }
}
