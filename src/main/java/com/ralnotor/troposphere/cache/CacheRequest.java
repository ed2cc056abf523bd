/*
 * Carries one request's URL, optional POST body, headers and tag to WebCache, and makes sure its
 * listener is answered at most once. deliver and cancel share the volatile cancelled and delivered
 * flags. deliver also takes the request off WebCache's pending list, and execute hands the request
 * to the WebCache singleton.
 */
package com.ralnotor.troposphere.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request answered asynchronously to its listener: GET, or POST with a body. */
public class CacheRequest {
    /** A listener that only hears of a successful answer. */
    public interface ResponseCallback {
        void onResponse(CacheResponse response);
    }

    final String url;
    final WebCache.AsyncRequestListener listener;
    /**
     * A non-null body makes WebCache.load send a POST; an empty array still means POST.
     */
    final byte[] postBody;
    final String contentType;
    /**
     * Kept in insertion order; adding the same name again replaces its value.
     */
    final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * WebCache.cancelAll matches pending requests by this tag.
     */
    private Object tag;
    private volatile boolean cancelled;
    private volatile boolean delivered;

    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
        this(url, listener, null, null);
    }

    public CacheRequest(String url, ResponseCallback callback) {
        // The callback hears only successes; a failure reaches the adapter's empty requestFailed
        // and is dropped.
        this(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                callback.onResponse(response);
            }
        });
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] postBody, String contentType) {
        this.url = url;
        this.listener = listener;
        this.postBody = postBody;
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public WebCache.AsyncRequestListener getListener() {
        return listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public CacheRequest addRequestHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Starts the request. */
    public CacheRequest execute() {
        return WebCache.getInstance().get(this);
    }

    /** The listener hears nothing more of it. */
    public void cancel() {
        cancelled = true;
        // onCancel goes only to adapters, and only when nothing was delivered; a cancel after
        // delivery just sets the flag.
        if (listener instanceof WebCache.AsyncRequestAdapter && !delivered) {
            ((WebCache.AsyncRequestAdapter) listener).onCancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** True once the listener has been answered. */
    public boolean isDelivered() {
        return delivered;
    }

    /** Answers the listener unless the request was cancelled or answered already. */
    public void deliver(CacheResponse response) {
        if (cancelled || delivered) {
            return;
        }
        delivered = true;
        // Removed from WebCache's pending list even when there is no listener to answer.
        WebCache.getInstance().finished(this);
        if (listener == null) {
            return;
        }
        // processResponse is not called here; WebCache calls it before posting the delivery.
        // Example: a 599 from a failed processResponse ends in requestFailed.
        if (response.isError()) {
            listener.requestFailed(response);
        } else {
            listener.requestFinished(response);
        }
    }
}
