/*
 * Base for the app's GET requests: a subclass builds the URL and, in request(), fetches and parses
 * the answer. execute runs request() on a shared pool of daemon threads and posts the result or
 * the exception to the listener on the main thread. A non-null result stays in the request, so a
 * later execute or attach hands it over without a network call. Requests compare equal by class
 * and current URL.
 */
package com.cynorio.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.http.HttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class HttpRequest<T> {

    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * The cached pool makes threads as requests arrive and reuses idle ones. Being daemons, these
     * threads do not on their own keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "http-request");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected final App app;
    protected final HttpClient client;

    /**
     * These are volatile because the worker thread writes them and the main thread reads them.
     */
    private volatile T response;
    private volatile OnResponseListener<T> onResponseListener;

    public interface OnResponseListener<T> {
        void onResponse(T response);

        void onException(Exception e);
    }

    public HttpRequest(App app) {
        this.app = app;
        this.client = new HttpClient();
    }

    public abstract T request() throws Exception;

    public abstract String getUrl();

    /**
     * This is the number of milliseconds a subclass reports its answer stays good; this class
     * itself never reads the value.
     */
    public int getCacheTime() {
        return 0;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public void setOnResponseListener(OnResponseListener<T> onResponseListener) {
        this.onResponseListener = onResponseListener;
    }

    /** Sets the listener again as its screen comes back, and hands it an answer that came meanwhile, unless it is the one shown. */
    public void attach(OnResponseListener<T> onResponseListener, T shown) {
        setOnResponseListener(onResponseListener);
        T kept = response;
        // The check compares by identity: handing back the object already displayed, for example
        // after the screen is rebuilt, suppresses a second onResponse.
        if (kept != null && kept != shown) {
            onResponseListener.onResponse(kept);
        }
    }

    public void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final T cachedResponse = response;

        // A kept answer is posted, not delivered at once, so the listener still runs on the main
        // thread after execute returns.
        if (cachedResponse != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResponse(cachedResponse);
                }
            });
            return;
        }

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = request();
                    // A null result is stored too, which leaves the cache empty. An exception
                    // stores nothing and reaches onException instead.
                    setResponse(result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliverResponse(result);
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, "Request failed: " + getClass().getSimpleName(), e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliverException(e);
                        }
                    });
                }
            }
        });
    }

    private void deliverResponse(T result) {
        // The listener is read when the post runs, so one set or replaced after execute still gets
        // the result. With no listener set, the result is dropped here but stays kept for attach
        // when non-null.
        OnResponseListener<T> listener = onResponseListener;
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    private void deliverException(Exception e) {
        OnResponseListener<T> listener = onResponseListener;
        if (listener != null) {
            listener.onException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpRequest<?> that = (HttpRequest<?>) o;

        String url = getUrl();
        return url != null ? url.equals(that.getUrl()) : that.getUrl() == null;
    }

    @Override
    public int hashCode() {
        String url = getUrl();
        int result = getClass().getName().hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
