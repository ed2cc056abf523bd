package com.ralnotor.troposphere.cache;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;

/** The answer to a request: status, data, content type, URL, headers and the parsed value. */
public class CacheResponse {
    public static final CacheResponse OK = new CacheResponse(200);
    public static final CacheResponse NOT_FOUND = new CacheResponse(404);
    public static final CacheResponse BAD_REQUEST = new CacheResponse(400);

    /** The parsed body where a listener sets it (a template's text, a JSON object, ...). */
    public Object value;
    /** How the jump that fetched this page is shown (see LayoutManager.isTransitionModal). */
    public Object state;

    private int statusCode;
    private byte[] data;
    private String url;
    private String location;
    private String contentType;
    private Map<String, List<String>> headers;
    private JSONObject jsonResources;

    public CacheResponse(int statusCode) {
        this(null, null, statusCode);
    }

    public CacheResponse(String url, byte[] data, int statusCode) {
        this.url = url;
        this.location = url;
        this.data = data;
        this.statusCode = statusCode;
    }

    CacheResponse(String url, String location, byte[] data, int statusCode, String contentType, Map<String, List<String>> headers) {
        this(url, data, statusCode);
        this.location = location;
        this.contentType = contentType;
        this.headers = headers;
    }

    public static CacheResponse jsonResponse(String name, byte[] json) {
        CacheResponse response = new CacheResponse(name, json, 200);
        response.contentType = "application/json";
        return response;
    }

    public static CacheResponse jsonResponse(String json) {
        return jsonResponse(null, json.getBytes(StandardCharsets.UTF_8));
    }

    public static CacheResponse jsonResponse(JSONObject json) {
        CacheResponse response = jsonResponse(null, json.getBytes());
        response.jsonResources = json;
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Anything but a 1xx-3xx status (or no status at all). */
    public boolean isError() {
        return statusCode < 100 || statusCode >= 400;
    }

    public boolean isValid() {
        return !isError() && data != null;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        this.jsonResources = null;
    }

    public String getURL() {
        return url;
    }

    /** The URL the answer came from, after redirects. */
    public String getLocation() {
        return location;
    }

    /** The content type without its parameters, e.g. "application/json". */
    public String getContentType() {
        return contentType;
    }

    public String getHeader(String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public String getStringValue() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it isn't one. */
    public synchronized JSONObject getJSONResources() {
        if (jsonResources == null && data != null) {
            try {
                jsonResources = new JSONObject(data);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return jsonResources;
    }

    /** The page's "metadata" object (empty when it has none). */
    public JSONObject getMetadata() {
        JSONObject json = getJSONResources();
        JSONObject metadata = json == null ? null : json.optJSONObject("metadata");
        return metadata == null ? new JSONObject() : metadata;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Gives this answer to the listener: processResponse, then requestFinished or requestFailed. */
    public void notifyListener(WebCache.AsyncRequestListener listener) {
        if (listener == null) {
            return;
        }
        listener.processResponse(this);
        if (isError()) {
            listener.requestFailed(this);
        } else {
            listener.requestFinished(this);
        }
    }
}
