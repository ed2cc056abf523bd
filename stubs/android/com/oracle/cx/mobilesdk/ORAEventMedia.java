// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

/**
 * Media clip details for the meta-based media event (wt.clip_n, wt.clip_t, wt.clip_ev).
 */
public class ORAEventMedia {
    private final String mMediaName;
    private final String mMediaType;
    private final String mMediaEventType;

    public ORAEventMedia(String mediaName, String mediaType, String mediaEventType) {
        mMediaName = mediaName;
        mMediaType = mediaType;
        mMediaEventType = mediaEventType;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getMediaEventType() {
        return mMediaEventType;
    }
}
