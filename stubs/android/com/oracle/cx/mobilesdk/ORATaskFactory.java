// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

/**
 * Makes the tasks that ORABaseDataCollector.runTask runs.
 */
final class ORATaskFactory {
    private ORATaskFactory() {
    }

    /**
     * A task that writes key=value into config, if config owns the key and, when validate is
     * set, the value is valid for it.
     */
    static Runnable runSetConfigSetting(final ORAInfinityConfig config, final String key,
                                        final String value, final boolean validate) {
        return () -> {
            ORAInfinityConfigSettings setting = ORAInfinityConfigSettings.get(key);
            if (config != null && setting != null && (!validate || setting.isValid(value))) {
                config.setConfigValue(key, value);
            }
        };
    }
}
