// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe key/value config; ORAEventBuilder reads it through its static sConfig.
 */
abstract class ORABaseConfig {
    private final Map<String, Object> mValues = new ConcurrentHashMap<>();

    /**
     * @return the value of key (a String, or a HashMap for "ora_dc_extra_params"), or null
     */
    Object getConfigValue(String key) {
        return key == null ? null : mValues.get(key);
    }

    void putConfigValue(String key, Object value) {
        if (key != null && value != null) {
            mValues.put(key, value);
        }
    }
}
