package fetch;

/**
 * Key of a per-call option passed to Fetcher.fetch.
 */
public interface FetchOption {
}
