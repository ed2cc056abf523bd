// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Small helpers for the event map and builders.
 */
final class ORAUtils {
    private ORAUtils() {
    }

    /**
     * The platform's HTTP user agent (set by the runtime, e.g. "Dalvik/2.1.0 (Linux; U; Android
     * 14; ...)"), or "Android" when the runtime sets none.
     */
    static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null || agent.isEmpty() ? "Android" : agent;
    }

    /**
     * repeat("1", 3, ';') gives "1;1;1"; a count below 1 gives "".
     */
    static String repeat(String value, int count, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * True when every element is a non-null array and all have the same length.
     */
    static boolean areArraysCorrelated(Object[] arrays) {
        if (arrays == null) {
            return false;
        }
        int length = -1;
        for (Object array : arrays) {
            if (!(array instanceof Object[])) {
                return false;
            }
            int n = ((Object[]) array).length;
            if (length >= 0 && n != length) {
                return false;
            }
            length = n;
        }
        return true;
    }

    /**
     * True for a non-empty string of ASCII letters and digits only.
     */
    static boolean isAlphanumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a JSON object into a map of strings, leaving out null members; null for bad JSON.
     */
    static HashMap<String, String> jsonToStringMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!object.isNull(key)) {
                    map.put(key, object.optString(key));
                }
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
