// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.contracts;

/**
 * A setting from one of the SDK's own catalogues (ORABaseConfigSettings, ORAInfinityConfigSettings).
 */
public interface ORAConfigSettings extends IORAConfigSetting {
}
