// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.contracts;

import android.app.Activity;

import java.util.concurrent.Future;

/**
 * Sending control and session parameters: the @Override methods of ORADataCollector that are not
 * event triggers.
 */
public interface IORABaseDataCollector {
    void scheduleSend();

    void scheduleSendAll();

    void pauseEventTransmission();

    void resumeEventTransmission();

    boolean isRunning();

    int getEventsCount();

    Future<String> appendSessionParamsToUrlAsync(String unencodedUrl);

    String appendSessionParamsToUrl(String unencodedUrl);

    void setSessionInfo(Activity activity);
}
