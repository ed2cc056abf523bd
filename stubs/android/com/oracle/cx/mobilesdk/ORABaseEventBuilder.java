// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import java.util.Map;

/**
 * Helpers shared with ORAEventBuilder, and the builder for the page-like events (application,
 * activity, fragment, screen view, notification) that ORAEventBuilder has no builder for.
 */
final class ORABaseEventBuilder {
    private ORABaseEventBuilder() {
    }

    /**
     * @return meta itself, or an empty meta (all fields null) when meta is null
     */
    static ORAEventMeta checkAndInitEventMeta(ORAEventMeta meta) {
        return meta != null ? meta : new ORAEventMeta(null, null, null);
    }

    /**
     * A page-like event: dcsuri, wt.ti, wt.pi, wt.sys, wt.dl, wt.ev (only when pageEvent is not
     * null) and the user params, then the shared config's IP mask flag and extra params, as
     * ORAEventBuilder adds them to its events.
     */
    static ORAEventMap buildPageEvent(String dcsuri, String title, String pageId, String sys, String dl,
                                      String pageEvent, Map<String, String> userParams) {
        ORAEventMap eventMap = pageEvent == null
                ? new ORAEventMap(dcsuri, title, pageId, sys, dl, userParams)
                : new ORAEventMap(dcsuri, title, pageId, sys, dl, pageEvent, userParams);
        ORABaseConfig config = ORAEventBuilder.sConfig;
        if (config != null) {
            if (Boolean.parseBoolean(String.valueOf(config.getConfigValue("ora_dc_mask_ip_enabled")))) {
                eventMap.put("dcsipa", "1");
            }
            Object extra = config.getConfigValue("ora_dc_extra_params");
            if (extra instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) extra).entrySet()) {
                    eventMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return eventMap;
    }
}
