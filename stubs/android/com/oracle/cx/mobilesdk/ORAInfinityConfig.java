// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.content.Context;

import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer;
import com.oracle.cx.mobilesdk.utils.ORALogger;

/**
 * The collector's own config: every ORAInfinityConfigSettings key, set to its default on
 * construction (so "ora_dc_mask_ip_enabled" and the video numbers are never missing) and then
 * overlaid by load() with values saved earlier through setSetting. The project ships no config
 * resource, so load() reads only that saved store and never throws.
 */
class ORAInfinityConfig extends ORABaseConfig {
    private static final String TAG = "ORAInfinityConfig";

    private final Context mContext;

    ORAInfinityConfig(Context context) {
        mContext = context;
        for (ORAInfinityConfigSettings setting : ORAInfinityConfigSettings.values()) {
            setConfigValue(setting.keyName(), setting.getDefault(context));
        }
    }

    void load() {
        try {
            ORACoreDataContainer store = new ORACoreDataContainer(mContext);
            for (ORAInfinityConfigSettings setting : ORAInfinityConfigSettings.values()) {
                String value = store.getValue(setting.keyName());
                if (value != null && setting.isValid(value)) {
                    setConfigValue(setting.keyName(), value);
                }
            }
        } catch (RuntimeException e) {
            ORALogger.w(TAG, "Saved settings not read, defaults kept: " + e);
        }
    }

    /**
     * Sets a key this config owns; the extra params are kept as a HashMap of strings.
     *
     * @return false for a key it does not own, a null value or unparsable extra params
     */
    boolean setConfigValue(String key, String value) {
        ORAInfinityConfigSettings setting = ORAInfinityConfigSettings.get(key);
        if (setting == null || value == null) {
            return false;
        }
        Object stored = setting == ORAInfinityConfigSettings.EXTRA_PARAMS ? ORAUtils.jsonToStringMap(value) : value;
        putConfigValue(key, stored);
        return stored != null;
    }

    Context getContext() {
        return mContext;
    }
}
