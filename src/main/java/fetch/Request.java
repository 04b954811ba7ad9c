package fetch;

/**
 * Body of a request passed to Fetcher.fetch.
 */
public interface Request {
}
