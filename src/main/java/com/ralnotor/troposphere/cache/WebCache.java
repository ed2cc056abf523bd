/*
 * get(CacheRequest) first adds the request to the pending list. Action URLs are then posted to the
 * main thread for the dispatcher, and all other URLs go to a four-thread pool. There load fetches
 * the answer, the value is set from the content type, processResponse runs, and the delivery is
 * posted to the main thread. load reads localstorage URLs from files and everything else through
 * HttpURLConnection. A GET with status 200 is kept by URL, both for CACHE_URL lookups and as a
 * fallback when a later fetch throws. The pending list is shared with CacheRequest.deliver and
 * cancel and guarded by its own lock.
 */
package com.ralnotor.troposphere.cache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches URLs: http(s) over the network, keeping the last good answer of each GET to fall back
 * on; http://localstorage/ URLs from Localstorage; action URLs through the action dispatcher.
 * Asynchronous requests are answered on the main thread, after processResponse on a worker; a JSON
 * answer's value is its parsed object.
 */
public class WebCache {
    private static final String TAG = "WebCache";
    /** The prefix of URLs the web views get from the cached answers: CACHE_URL + the cached URL. */
    public static final String CACHE_URL = "http://webcache/";

    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        void requestFailed(CacheResponse response);

        /** Called before requestFinished or requestFailed, off the main thread for fetched URLs. */
        void processResponse(CacheResponse response);
    }

    public static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public void requestFinished(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
        }

        @Override
        public void processResponse(CacheResponse response) {
        }

        /** The request was cancelled before it was answered. */
        public void onCancel() {
        }
    }

    /** Answers action URLs; the request is answered through request.deliver. */
    public interface ActionDispatcher {
        void dispatchAction(CacheRequest request);
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static WebCache instance;

    /**
     * At most four loads run at once; any more wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the requested URL, not the redirected location. It is concurrent because pool
     * threads write it while other threads read it.
     */
    private final Map<String, CacheResponse> cache = new ConcurrentHashMap<>();
    /**
     * An ArrayList guarded by synchronizing on itself.
     */
    private final List<CacheRequest> pending = new ArrayList<>();
    private ActionDispatcher actionDispatcher;

    public static synchronized WebCache getInstance() {
        if (instance == null) {
            instance = new WebCache();
        }
        return instance;
    }

    public void setActionDispatcher(ActionDispatcher dispatcher) {
        actionDispatcher = dispatcher;
    }

    /** Starts an asynchronous request. */
    public CacheRequest get(CacheRequest request) {
        synchronized (pending) {
            // Added before the work starts, so cancelAll can find the request right away.
            pending.add(request);
        }
        if (request.url != null && request.url.startsWith(Utils.ACTION_URL_PREFIX)) {
            // Action requests are answered on the main thread; without a dispatcher they fail with
            // 404.
            mainHandler.post(() -> {
                if (actionDispatcher == null) {
                    request.deliver(new CacheResponse(request.url, null, 404));
                } else {
                    actionDispatcher.dispatchAction(request);
                }
            });
            return request;
        }
        executor.execute(() -> {
            CacheResponse response = load(request.url, request.postBody, request.contentType, request.headers);
            // A request cancelled during the load is dropped without processResponse, although
            // load may already have updated the cache.
            if (request.isCancelled()) {
                return;
            }
            if (request.listener != null) {
                try {
                    // Example: "application/json" or "application/ld+json" gets the parsed object,
                    // or null when the body is not a JSON object; "text/html" gets the string; any
                    // other type leaves value unset.
                    if (response.getContentType() != null && response.getContentType().contains("json")) {
                        response.value = response.getJSONResources();
                    } else if (response.getContentType() != null && response.getContentType().startsWith("text/")) {
                        response.value = response.getStringValue();
                    }
                    request.listener.processResponse(response);
                } catch (RuntimeException e) {
                    TropoLogger.e(TAG, e, "processResponse failed for %s", request.url);
                    response.setErrorStatusCode(599);
                }
            }
            // deliver checks the cancelled flag again on the main thread, so a cancel made in the
            // meantime still holds.
            mainHandler.post(() -> request.deliver(response));
        });
        return request;
    }

    /** Starts an asynchronous GET. */
    public CacheRequest get(String url, AsyncRequestListener listener) {
        return get(new CacheRequest(url, listener));
    }

    /** A synchronous GET; CACHE_URL + a URL gives that URL's cached answer (404 when none is cached). */
    public CacheResponse get(String url) {
        // Example: CACHE_URL followed by URL U looks up the key U; on a miss the 404 carries the
        // full prefixed URL.
        if (url.startsWith(CACHE_URL)) {
            CacheResponse cached = cache.get(url.substring(CACHE_URL.length()));
            return cached != null ? cached : new CacheResponse(url, null, 404);
        }
        // Blocks the calling thread for the whole load.
        return load(url, null, null, null);
    }

    /** Whether the URL's last path segment names a font file of the app's assets/fonts. */
    public static boolean isAssetFont(String url) {
        try {
            String[] fonts = BaseApp.getInstance().getAssets().list("fonts");
            // Example: a URL whose last segment is "Roboto.ttf" matches only if
            // assets/fonts/Roboto.ttf is listed.
            return fonts != null && Arrays.asList(fonts).contains(Uri.parse(url).getLastPathSegment());
        } catch (IOException e) {
            return false;
        }
    }

    /** The asset font the URL names, for a web view. */
    public static WebResourceResponse assetFont(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        try {
            // The MIME type comes from the extension, e.g. "Roboto.ttf" gives "font/ttf". A name
            // without a dot gives lastIndexOf -1, so the whole name is used. The encoding is left
            // null.
            return new WebResourceResponse("font/" + name.substring(name.lastIndexOf('.') + 1), null,
                    BaseApp.getInstance().getAssets().open("fonts/" + name));
        } catch (IOException e) {
            return null;
        }
    }

    void finished(CacheRequest request) {
        synchronized (pending) {
            pending.remove(request);
        }
    }

    /** Cancels the pending requests with that tag. */
    public void cancelAll(Object tag) {
        // Matches are collected under the lock but cancelled after it is released, so listener
        // code in onCancel runs without the lock held. A null tag matches nothing.
        List<CacheRequest> cancelled = new ArrayList<>();
        synchronized (pending) {
            for (CacheRequest r : pending) {
                if (tag != null && tag.equals(r.getTag())) {
                    cancelled.add(r);
                }
            }
            pending.removeAll(cancelled);
        }
        for (CacheRequest r : cancelled) {
            r.cancel();
        }
    }

    /** Forgets the cached answer of the URL (and deletes it from localstorage). */
    public void delete(String url) {
        // Also removes the stored file when the URL is a localstorage one.
        cache.remove(url);
        if (Localstorage.isLocalstorageUrl(url)) {
            Localstorage.delete(url);
        }
    }

    /** Forgets every cached answer. */
    public void clear() {
        // Files in localstorage are left in place.
        cache.clear();
    }

    /** A pseudo HTTP status for a failed request. */
    public int getErrorCode(Exception e) {
        // A timeout is reported as 408, and any other failure as 599.
        return e instanceof SocketTimeoutException ? 408 : 599;
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", Defines.TROPO_VERSION);
        // Connecting may take up to 15 s and each read up to 30 s before a SocketTimeoutException,
        // which becomes a 408.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private CacheResponse load(String url, byte[] postBody, String contentType, Map<String, String> headers) {
        // Localstorage answers are not kept in the memory cache and have no content type, so get
        // sets no value on them.
        if (Localstorage.isLocalstorageUrl(url)) {
            byte[] data = Localstorage.get(url);
            return new CacheResponse(url, url, data, data == null ? 404 : 200, null, null);
        }
        try {
            HttpURLConnection connection = openConnection(new URL(url));
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // Whether a body is present decides the method, and the Content-Type header is sent
            // only for a POST.
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody);
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream.
            byte[] data = Utils.readDataFromStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            String type = connection.getContentType();
            // Example: "application/json; charset=utf-8" becomes "application/json".
            if (type != null && type.contains(";")) {
                type = type.substring(0, type.indexOf(';')).trim();
            }
            // The location is the connection's URL after any redirects.
            CacheResponse response = new CacheResponse(url, connection.getURL().toString(), data, status, type,
                    connection.getHeaderFields());
            connection.disconnect();
            // Only a GET with exactly 200 is cached; other 2xx or 3xx answers are returned but not
            // kept.
            if (postBody == null && status == 200) {
                cache.put(url, response);
            }
            return response;
        } catch (Exception e) {
            CacheResponse cached = postBody == null ? cache.get(url) : null;
            if (cached != null) {
                return cached;
            }
            TropoLogger.w(TAG, "%s failed: %s", url, e);
            return new CacheResponse(url, null, getErrorCode(e));
        }
    }
}
