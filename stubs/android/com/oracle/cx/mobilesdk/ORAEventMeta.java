// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import java.util.Map;

/**
 * Describes one event for ORAEventBuilder: the path becomes dcsuri, the description wt.ti and
 * wt.pi, the type wt.ev, and the custom params are copied into the event.
 */
public class ORAEventMeta {
    private final String mEventPath;
    private final String mEventDescription;
    private final String mEventType;
    private final Map<String, String> mCustomParams;

    public ORAEventMeta(String eventPath, String eventDescription, String eventType) {
        this(eventPath, eventDescription, eventType, null);
    }

    public ORAEventMeta(String eventPath, String eventDescription, String eventType,
                        Map<String, String> customParams) {
        mEventPath = eventPath;
        mEventDescription = eventDescription;
        mEventType = eventType;
        mCustomParams = customParams;
    }

    public String getEventPath() {
        return mEventPath;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public String getEventType() {
        return mEventType;
    }

    public Map<String, String> getCustomParams() {
        return mCustomParams;
    }
}
