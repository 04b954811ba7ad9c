package result;

/**
 * What Fetcher.fetch returns.
 */
public interface FetchResult {
}
