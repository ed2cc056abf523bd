// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.oracle.cx.mobilesdk.contracts.IORAConfigSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings store shared by the app and the collector. Values are kept by key name in one
 * process-wide map and written through to SharedPreferences ("ora_dc_core_data"), so every
 * container, whatever Context made it, and ORABaseDataCollector.getSettingValue see a value as
 * soon as putValue returns, and values survive a restart. A container made without a Context
 * keeps values in memory only.
 */
public class ORACoreDataContainer {
    static final String PREFS_NAME = "ora_dc_core_data";
    private static final Map<String, String> sValues = new ConcurrentHashMap<>();

    private final SharedPreferences mPrefs;

    public ORACoreDataContainer(Context context) {
        mPrefs = openPrefs(context);
    }

    /**
     * Stores value under setting.keyName() if the setting accepts it.
     *
     * @return false when the setting or value is null or the setting rejects the value
     */
    public boolean putValue(IORAConfigSetting setting, String value) {
        if (setting == null || value == null || !setting.isValid(value)) {
            return false;
        }
        return putValue(setting.keyName(), value);
    }

    /**
     * Stores value under key without validation; used by the collector's setSetting and session.
     */
    public boolean putValue(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        sValues.put(key, value);
        if (mPrefs != null) {
            mPrefs.edit().putString(key, value).apply();
        }
        return true;
    }

    /**
     * @return the stored value for key, or null when none was stored
     */
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        String value = sValues.get(key);
        if (value == null && mPrefs != null) {
            value = mPrefs.getString(key, null);
            if (value != null) {
                sValues.putIfAbsent(key, value);
            }
        }
        return value;
    }

    private static SharedPreferences openPrefs(Context context) {
        if (context == null) {
            return null;
        }
        try {
            Context app = context.getApplicationContext();
            return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (RuntimeException e) {
            // A Context without a base (or a test double) cannot give prefs; keep values in memory.
            return null;
        }
    }
}
