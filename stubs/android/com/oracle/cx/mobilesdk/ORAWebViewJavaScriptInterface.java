// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.webkit.JavascriptInterface;

import com.oracle.cx.mobilesdk.utils.ORALogger;

import java.util.Map;

/**
 * Exposed to pages as window.ora by ORADataCollector.enableORAInWebView. A page sends an event with
 * ora.triggerEvent("name", JSON.stringify({key: "value"})).
 */
public class ORAWebViewJavaScriptInterface {
    private static final String TAG = "ORAWebViewJSInterface";

    private final ORADataCollector mCollector;

    public ORAWebViewJavaScriptInterface(ORADataCollector collector) {
        mCollector = collector;
    }

    /**
     * @param name       the event name, as for ORADataCollector.triggerEvent(String, Map)
     * @param jsonParams a JSON object of event params (non-string values are sent as text), or
     *                   null/empty for none
     */
    @JavascriptInterface
    public void triggerEvent(String name, String jsonParams) {
        Map<String, String> params = jsonParams == null || jsonParams.isEmpty()
                ? new java.util.HashMap<>() : ORAUtils.jsonToStringMap(jsonParams);
        if (params == null) {
            ORALogger.e(TAG, "Event " + name + " not sent: params are not a JSON object");
            return;
        }
        mCollector.triggerEvent(name, params);
    }
}
