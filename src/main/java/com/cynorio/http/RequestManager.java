/*
 * Caches HttpRequest objects keyed by hashCode for each request's getCacheTime milliseconds, so
 * repeated requests can reuse a stored response. execute sets a cached response on the new request
 * before calling its execute. request returns the cached response, or performs the request and
 * caches it. A single scheduled thread removes each entry when its time runs out.
 */
package com.cynorio.http;

import com.cynorio.http.request.HttpRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RequestManager {

    private ScheduledExecutorService cacheTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Synchronized because expiry removals run on the executor thread while callers read and write
     * from their own threads.
     */
    private Map<Integer, HttpRequest> cache = Collections.synchronizedMap(new HashMap<Integer, HttpRequest>());

    public <T> void execute(final HttpRequest<T> request) {

        HttpRequest<T> cachedAction = getFromCache(request);

        // A cached request without a response counts as a miss, and the new request replaces it.
        if (cachedAction != null && cachedAction.getResponse() != null) {
            request.setResponse(cachedAction.getResponse());
        } else {
            putToCache(request);
        }

        // Executed on a hit and a miss alike, after any cached response has been set on it.
        request.execute();
    }

    public <T> T request(final HttpRequest<T> request) throws Exception {

        HttpRequest<T> cachedAction = getFromCache(request);

        T response;

        if (cachedAction != null && cachedAction.getResponse() != null) {
            response = cachedAction.getResponse();
        } else {
            // If this throws, nothing is cached and the exception reaches the caller.
            response = request.request();
            putToCache(request);
        }

        return response;
    }

    private <T> void putToCache(final HttpRequest<T> request) {

        final int key = request.hashCode();
        // A request whose hashCode is 0 is never cached.
        if (key != 0) {
            cache.put(key, request);
            cacheTimeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    cache.remove(key);
                }
            }, request.getCacheTime(), TimeUnit.MILLISECONDS);
        }
    }

    private <T> HttpRequest<T> getFromCache(HttpRequest<T> request) {
        // Lookup uses hashCode only and never equals, so two requests with the same hash share one
        // entry; the cast is unchecked.
        return (HttpRequest<T>) cache.get(request.hashCode());
    }
}
