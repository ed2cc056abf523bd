// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.content.Context;

import com.oracle.cx.mobilesdk.contracts.ORAConfigSettings;

/**
 * Settings of the base collector. The app writes them through
 * persistent.ORACoreDataContainer.putValue; the collector reads them at send time.
 */
public enum ORABaseConfigSettings implements ORAConfigSettings {
    /**
     * JSON array of end points, each {"ora_dc_collection_url": "...", "ora_dc_account_guid": "...",
     * "ora_dc_retry_count": 1..15 (default 3)}; every queued event is posted to each of them.
     */
    END_POINT_CONFIG("ora_dc_end_point_config", "Collection end points (JSON array)", "[]"),
    /**
     * Events wait while the battery is below this percent and not charging; 0 turns the check off.
     */
    BATTERY_MIN_CHG_PERCENT("ora_dc_battery_min_chg_percent", "Minimum battery percent for sending", "0"),
    /**
     * How long a battery reading is reused before the battery is read again.
     */
    BATTERY_CHECK_MILLIS("ora_dc_battery_check_millis", "Battery check interval in milliseconds", "60000");

    private final String mKey;
    private final String mDescription;
    private final String mDefault;

    ORABaseConfigSettings(String key, String description, String defaultValue) {
        mKey = key;
        mDescription = description;
        mDefault = defaultValue;
    }

    @Override
    public String keyName() {
        return mKey;
    }

    @Override
    public String keyDescription() {
        return mDescription;
    }

    @Override
    public String getDefault(Context context) {
        return mDefault;
    }

    @Override
    public boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        if (this == END_POINT_CONFIG) {
            return ORAEventSender.parseEndpoints(value) != null;
        }
        long n = parseLong(value);
        return this == BATTERY_MIN_CHG_PERCENT ? n >= 0 && n <= 100 : n >= 0;
    }

    /**
     * @return the setting with this key name, or null when none has it
     */
    public static ORABaseConfigSettings get(String key) {
        for (ORABaseConfigSettings setting : values()) {
            if (setting.mKey.equals(key)) {
                return setting;
            }
        }
        return null;
    }

    /**
     * The number in value, or -1 when it is not a whole number.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
