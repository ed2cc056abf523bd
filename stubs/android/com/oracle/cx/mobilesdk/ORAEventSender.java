// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import com.oracle.cx.mobilesdk.exceptions.ORAInvalidRequestException;
import com.oracle.cx.mobilesdk.http.ORARequest;
import com.oracle.cx.mobilesdk.http.ORAResponse;
import com.oracle.cx.mobilesdk.utils.ORALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Posts batches of events to the end points of ORABaseConfigSettings.END_POINT_CONFIG.
 *
 * Wire format (one request per end point and batch):
 *   POST {ora_dc_collection_url}/{ora_dc_account_guid}   (the guid URL-encoded as one path
 *        segment, put before any query of the collection url; no segment when the guid is empty)
 *   Content-Type: application/json
 *   Content-Encoding: gzip
 *   body: gzip of the UTF-8 JSON {"events":[{"dcsuri":"/...","wt.ev":"...",...}, ...]}, one
 *         object per event in queue order, every value a string, null values left out.
 * A request is retried up to the end point's ora_dc_retry_count (default 3) times after the first
 * try, with a growing pause, when it fails to connect, times out or gets 5xx, 408 or 429.
 */
final class ORAEventSender {
    private static final String TAG = "ORAEventSender";
    static final String URL_KEY = "ora_dc_collection_url";
    static final String GUID_KEY = "ora_dc_account_guid";
    static final String RETRY_KEY = "ora_dc_retry_count";
    static final int DEFAULT_RETRY_COUNT = 3;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final long RETRY_PAUSE_MILLIS = 500L;

    /**
     * One collection end point: the full request url and its retry count.
     */
    static final class Endpoint {
        final String url;
        final int retryCount;

        Endpoint(String collectionUrl, String guid, int retryCount) {
            this.url = appendPathSegment(collectionUrl, guid);
            this.retryCount = retryCount;
        }
    }

    /**
     * Parses the END_POINT_CONFIG value.
     *
     * @return the end points, or null when json is not an array of objects that each have a
     * collection url
     */
    static List<Endpoint> parseEndpoints(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<Endpoint> endpoints = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String url = object.optString(URL_KEY, "");
                if (url.isEmpty()) {
                    return null;
                }
                endpoints.add(new Endpoint(url, object.optString(GUID_KEY, ""),
                        object.optInt(RETRY_KEY, DEFAULT_RETRY_COUNT)));
            }
            return endpoints;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts events to every end point.
     *
     * @return true when the events are done with: some end point took them (2xx), or none failed
     * in a way worth trying again (every end point refused them with another 4xx); false when
     * they should stay queued for a later try
     */
    boolean send(List<ORAEventMap> events, List<Endpoint> endpoints) {
        String body = toJson(events);
        boolean delivered = false;
        boolean retryLater = false;
        for (Endpoint endpoint : endpoints) {
            ORAResponse response;
            try {
                ORARequest request = new ORARequest(endpoint.url, body);
                request.setCompress(true);
                request.addRequestHeader("Content-Type", "application/json");
                request.setRetryCount(endpoint.retryCount);
                request.setTAG(endpoint.url);
                response = execute(request);
            } catch (ORAInvalidRequestException e) {
                ORALogger.e(TAG, "Bad end point " + endpoint.url + ": " + e.getMessage());
                retryLater = true;
                continue;
            }
            int code = response.getResponseCode();
            delivered |= code >= 200 && code < 300;
            retryLater |= isTransient(code);
            ORALogger.d(TAG, events.size() + " events to " + endpoint.url + ": " + code);
        }
        return delivered || !retryLater;
    }

    /**
     * Runs request, trying again up to its retry count while the failure is transient.
     */
    ORAResponse execute(ORARequest request) {
        ORAResponse response = post(request);
        for (int retry = 1; retry <= request.getRetryCount() && isTransient(response.getResponseCode()); retry++) {
            try {
                Thread.sleep(RETRY_PAUSE_MILLIS * retry);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            response = post(request);
        }
        return response;
    }

    private static boolean isTransient(int code) {
        return code < 0 || code >= 500 || code == 408 || code == 429;
    }

    private ORAResponse post(ORARequest request) {
        HttpURLConnection connection = null;
        try {
            String payload = request.getRequestPayload();
            byte[] body = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
            if (request.isCompress()) {
                body = gzip(body);
            }
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            if (request.getRequestHeaders() != null) {
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.isCompress()) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            ORAResponse response = new ORAResponse(code, connection.getResponseMessage(), text);
            response.setRequestTAG(request.getTAG());
            return response;
        } catch (IOException | RuntimeException e) {
            return new ORAResponse(-1, e, String.valueOf(e.getMessage()), request.getTAG());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * {"events":[...]} with one JSON object per event; null keys and values are left out.
     */
    static String toJson(List<ORAEventMap> events) {
        JSONArray array = new JSONArray();
        for (ORAEventMap event : events) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : event.getEventMap().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
            array.put(new JSONObject(values));
        }
        return "{\"events\":" + array + "}";
    }

    private static String appendPathSegment(String url, String segment) {
        if (segment == null || segment.isEmpty()) {
            return url;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        String rest = query < 0 ? "" : url.substring(query);
        try {
            segment = URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return path + (path.endsWith("/") ? "" : "/") + segment + rest;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
