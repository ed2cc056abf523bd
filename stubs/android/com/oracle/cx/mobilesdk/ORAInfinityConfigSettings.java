// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.content.Context;

import com.oracle.cx.mobilesdk.contracts.ORAConfigSettings;

/**
 * Settings owned by ORAInfinityConfig: those ORAEventBuilder and ORAVideoView read. A default of
 * "true"/"false" marks a flag; the video numbers are positive whole numbers (the bin and beacon
 * rate in seconds, the quartile step in percent); the extra params are a JSON object of strings
 * added to every event.
 */
enum ORAInfinityConfigSettings implements ORAConfigSettings {
    MASK_IP_ENABLED("ora_dc_mask_ip_enabled", "false"),
    EXTRA_PARAMS("ora_dc_extra_params", "{}"),
    VIDEO_BIN("ora_dc_video_bin", "30"),
    VIDEO_PCT_INC("ora_dc_video_pct_inc", "25"),
    VIDEO_BEACON_RATE("ora_dc_video_beacon_rate", "10"),
    VIDEO_LOAD_AUTO_ENABLED("ora_dc_video_load_auto_enabled", "true"),
    VIDEO_LOAD_META_AUTO_ENABLED("ora_dc_video_load_meta_auto_enabled", "true"),
    VIDEO_PLAY_AUTO_ENABLED("ora_dc_video_play_auto_enabled", "true"),
    VIDEO_RESUME_AUTO_ENABLED("ora_dc_video_resume_auto_enabled", "true"),
    VIDEO_PAUSE_AUTO_ENABLED("ora_dc_video_pause_auto_enabled", "true"),
    VIDEO_SEEK_AUTO_ENABLED("ora_dc_video_seek_auto_enabled", "true"),
    VIDEO_COMPLETION_AUTO_ENABLED("ora_dc_video_completion_auto_enabled", "true"),
    VIDEO_ERROR_AUTO_ENABLED("ora_dc_video_error_auto_enabled", "true"),
    VIDEO_VOLUME_CHANGE_AUTO_ENABLED("ora_dc_video_volume_change_auto_enabled", "true"),
    VIDEO_QUARTILE_AUTO_ENABLED("ora_dc_video_quartile_auto_enabled", "true"),
    VIDEO_BEACON_AUTO_ENABLED("ora_dc_video_beacon_auto_enabled", "true");

    private final String mKey;
    private final String mDefault;

    ORAInfinityConfigSettings(String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    @Override
    public String keyName() {
        return mKey;
    }

    /**
     * The key without its "ora_dc_" prefix, in words: "video play auto enabled".
     */
    @Override
    public String keyDescription() {
        return mKey.substring("ora_dc_".length()).replace('_', ' ');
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
        if (this == EXTRA_PARAMS) {
            return ORAUtils.jsonToStringMap(value) != null;
        }
        if ("true".equals(mDefault) || "false".equals(mDefault)) {
            return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        }
        long n = ORABaseConfigSettings.parseLong(value);
        return n >= 1 && n <= (this == VIDEO_PCT_INC ? 100 : Integer.MAX_VALUE);
    }

    /**
     * @return the setting with this key name, or null when none has it
     */
    static ORAInfinityConfigSettings get(String key) {
        for (ORAInfinityConfigSettings setting : values()) {
            if (setting.mKey.equals(key)) {
                return setting;
            }
        }
        return null;
    }
}
