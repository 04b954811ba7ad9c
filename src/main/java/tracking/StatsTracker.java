package tracking;

/**
 * A tracker with an id, recording into its own store.
 */
public class StatsTracker {
    private final String id;
    /**
     * Each tracker owns its store. The store is never replaced, only recorded into.
     */
    private final StatsStore store = new StatsStore();

    public StatsTracker(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public StatsStore getStore() {
        return store;
    }
}
