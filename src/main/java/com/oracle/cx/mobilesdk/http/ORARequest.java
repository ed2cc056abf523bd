package com.oracle.cx.mobilesdk.http;

import android.text.TextUtils;

import com.oracle.cx.mobilesdk.exceptions.ORAInvalidRequestException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to represent <code>Request</code> sent by HTTP client to the server.
 */
public class ORARequest
{
    /**
     * The priority that the constructors set.
     */
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_IMMEDIATE = 2;
    public static final int REQUEST_TYPE_GET = 1;
    public static final int REQUEST_TYPE_POST = 2;
    private static final String URL_ERROR_MSG = " is invalid url";
    private String url;
    private Map<String, String> payload;
    private String jsonPayload;
    private int requestType;
    private Map<String, String> requestHeaders;
    private boolean compress;
    private int priority;
    private int retryCount;
    private String mTAG;

    /**
     * Constructor
     *
     * @param url HTTP url for this request.
     */
    public ORARequest(String url) {
        // The payload starts as an empty map, so getRequestPayload returns null until entries or
        // JSON are set.
        this(url, new HashMap<String, String>());
    }

    /**
     * Constructor
     *
     * @param url     HTTP url for this request.
     * @param payload HTTP <code>Request</code>'s payload, can be null.
     */
    public ORARequest(String url, Map<String, String> payload) {
        // A null url is accepted without validation. Any other url must parse as both a URL and a
        // URI.
        if (!(url == null || isValidUrl(url))) {
            throw new ORAInvalidRequestException(url + URL_ERROR_MSG);
        }
        this.url = url;
        this.payload = payload;
        this.requestType = REQUEST_TYPE_POST;
        this.priority = PRIORITY_NORMAL;
        this.compress = false;
        // Only this constructor sets retryCount. The JSON constructor leaves it at 0.
        this.retryCount = 1;
    }

    /**
     * Constructor
     *
     * @param url         HTTP url for this request.
     * @param jsonPayload jsonPayload
     */
    public ORARequest(String url, String jsonPayload) {
        // This is the same rule as the other constructor: null passes and anything else must
        // validate.
        if (! (url == null) && !isValidUrl(url)) {
            throw new ORAInvalidRequestException(url + URL_ERROR_MSG);
        }
        this.url = url;
        this.jsonPayload = jsonPayload;
        this.requestType = REQUEST_TYPE_POST;
        this.priority = PRIORITY_NORMAL;
        this.compress = false;
    }

    /**
     * Checks whether the URL is valid or not
     *
     * @param url URL to check
     * @return <code>true</code> if the URL is valid, <code>false</code>
     * otherwise.
     */
    private static boolean isValidUrl(String url) {
        try {
            new URL(url).toURI();
           return true;
        } catch (URISyntaxException | MalformedURLException e) {
            return false;
        }
    }

    /**
     * Utility method to convert String to UTF-8 encoding
     *
     * @param toEncode String to be encoded
     * @return UTF-8 encoded String
     */
    static String urlEncodeUTF8(String toEncode) {
        try {
            return URLEncoder.encode(toEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Adds HTTP header to HTTP request
     *
     * @param k Header key
     * @param v Header value
     */
    public void addRequestHeader(String k, String v) {
        if (this.requestHeaders == null) {
            // The map is created on first use, so getRequestHeaders returns null until a header is
            // added.
            this.requestHeaders = new HashMap<>(1);
        }
        this.requestHeaders.put(k, v);
    }

    /**
     * Adds HTTP headers to HTTP request
     *
     * @param headers Headers to be added.
     */
    public void addRequestHeaders(Map<String, String> headers) {
        if (this.requestHeaders == null) {
            // headers must be non-null. Keys already present are overwritten.
            this.requestHeaders = new HashMap<>(headers.size());
        }
        this.requestHeaders.putAll(headers);
    }

    /**
     * Sets URL for the HTTP request
     *
     * @param url URL
     */
    public void setUrl(String url) {
        // Unlike the constructors, this rejects null, because new URL(null) fails validation.
        if (isValidUrl(url)) {
            this.url = url;
        } else {
            throw new ORAInvalidRequestException(url + URL_ERROR_MSG);
        }
    }

    /**
     * Sets JSON payload to body of the HTTP request
     *
     * @param payload Payload to be sent with this request
     */
    public void setPayload(String payload) {
        // An empty string is accepted here, but getRequestPayload treats it as unset and falls
        // back to the map.
        if (payload != null) {
            this.jsonPayload = payload;
        } else {
            throw new ORAInvalidRequestException("Invalid payload");
        }
    }

    /**
     * Sets form encoded data to body of the HTTP request
     *
     * @param payloadMap Payload to be sent with this request
     */
    public void setPayload(Map<String, String> payloadMap) {
        // An empty map is rejected. The constructor accepts one.
        if (payloadMap != null && payloadMap.size() != 0) {
            this.payload = payloadMap;
        } else {
            throw new ORAInvalidRequestException("Invalid payload");
        }
    }

    /**
     * Gets the payload to be sent with the HTTP request: the JSON payload if set,
     * otherwise the key value pairs encoded as a form string.
     *
     * @return payload.
     */
    public String getRequestPayload() {
        String requestPayload = null;
        // JSON takes precedence over the form map when both are set.
        if (!TextUtils.isEmpty(jsonPayload)) {
            requestPayload = jsonPayload;
        } else if ((payload != null) && (payload.size() > 0)) {
            requestPayload = getStringPayload(payload);
        }
        return requestPayload;
    }

    /**
     * Utility method to convert simple map of key value pairs to a string
     *
     * @param payload Payload to be formatted
     * @return Formatted string of payload, null if payload is empty.
     */
    private String getStringPayload(Map<String, String> payload) {
        if ((payload == null) || (payload.size() == 0)) {
            return null;
        }
        StringBuilder strBuilder = new StringBuilder();
        // Pair order follows the map's iteration order, which a HashMap does not define.
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            if (strBuilder.length() > 0) {
                strBuilder.append("&");
            }
            // Keys and values are encoded separately so that '=' and '&' inside them cannot split
            // pairs. For example, {"a b":"x&y"} gives "a+b=x%26y". Keys and values must be
            // non-null.
            strBuilder.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey().toString()), urlEncodeUTF8(entry.getValue().toString())));
        }

        return strBuilder.toString();
    }

    /**
     * Returns the string representation of request parameters
     *
     * @return the string representation of request parameters.
     */
    @Override
    public String toString() {
        return "ORARequest{" +
                "url='" + url + '\'' +
                ", payload=" + payload +
                ", jsonPayload='" + jsonPayload + '\'' +
                ", requestType=" + requestType +
                ", requestHeaders=" + requestHeaders +
                ", compress=" + compress +
                ", priority=" + priority +
                ", retryCount=" + retryCount +
                ", mTAG='" + mTAG + '\'' +
                '}';
    }

    /**
     * Getter for payload
     *
     * @return Payload
     */
    public Map<String, String> getPayload() {
        return payload;
    }

    /**
     * Getter for request execution priority
     *
     * @return priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Getter for request headers
     *
     * @return The headers sent in request.
     */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Getter for request type
     *
     * @return request type
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * Getter for retry count
     *
     * @return Retry count
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Getter for TAG, an identifier for this request
     *
     * @return TAG of the request
     */
    public String getTAG() {
        return mTAG;
    }

    /**
     * Getter for URL
     *
     * @return URL of the request
     */
    public String getUrl() {
        return url;
    }

    /**
     * Checks whether the payload should be compressed or not
     *
     * @return <code>true</code> if the payload should be compressed, <code>
     * false</code> otherwise.
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * Setter for compress flag.
     *
     * @param val <code>true</code> if the payload should be compressed, <code>
     *            false</code> otherwise.
     */
    public void setCompress(boolean val) {
        compress = val;
    }

    /**
     * Sets execution priority for this HTTP requests
     *
     * @param pri Values
     *            are @link PRIORITY_IMMEDIATE and @link PRIORITY_NORMAL
     */
    public void setPriority(int pri) {
        priority = pri;
    }

    /**
     * Sets request type
     *
     * @param requestType Possible value are @link REQUEST_TYPE_GET and @link REQUEST_TYPE_POST
     *                    Default is @link REQUEST_TYPE_POST
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    /**
     * Sets retry count for the request, clamped to the range 0 to 15
     *
     * @param count Number of times the request should be retried if the server is
     *              not responding
     */
    public void setRetryCount(int count) {
        // The count is clamped to 0..15: -3 becomes 0, 20 becomes 15, and 7 stays 7.
        count = count > 0 ? count : 0;
        count = count > 15 ? 15 : count;
        retryCount = count;
    }

    /**
     * Sets TAG, an idetifier for this request
     *
     * @param TAG TAG name
     */
    public void setTAG(String TAG) {
        this.mTAG = TAG;
    }

}
