/*
 * Single-method interface that fetches a URL with a request body, timeout, delay and options.
 */
package fetch;

import java.util.Map;

import result.FetchResult;

public interface Fetcher {
    FetchResult fetch(String url, Request body, int timeoutMs, int delayMs, Map<FetchOption, ?> options) throws FetchException;
}
