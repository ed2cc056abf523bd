// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import android.net.Uri;

import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The visitor id (made once per install and kept in the settings store) and the session id (made
 * once per run). appendTo passes both to a web page as query parameters; adopt takes them back
 * from a URL that opened the app, so a visit that moves between web and app stays one visit.
 */
final class ORASession {
    static final String VISITOR_PARAM = "ora_dc_visitor_id";
    static final String SESSION_PARAM = "ora_dc_session_id";
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9-]{1,64}");

    private final ORACoreDataContainer mStore;
    private volatile String mSessionId = UUID.randomUUID().toString();
    private String mVisitorId;

    ORASession(ORACoreDataContainer store) {
        mStore = store;
    }

    synchronized String getVisitorId() {
        if (mVisitorId == null) {
            mVisitorId = mStore.getValue(VISITOR_PARAM);
            if (mVisitorId == null) {
                mVisitorId = UUID.randomUUID().toString();
                mStore.putValue(VISITOR_PARAM, mVisitorId);
            }
        }
        return mVisitorId;
    }

    String getSessionId() {
        return mSessionId;
    }

    /**
     * "https://a/b?x=1#top" becomes "https://a/b?x=1&ora_dc_visitor_id=V&ora_dc_session_id=S#top".
     */
    String appendTo(String url) {
        if (url == null) {
            return null;
        }
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        String separator = head.indexOf('?') < 0 ? "?" : (head.endsWith("?") || head.endsWith("&") ? "" : "&");
        return head + separator + VISITOR_PARAM + "=" + encode(getVisitorId())
                + "&" + SESSION_PARAM + "=" + encode(getSessionId()) + fragment;
    }

    /**
     * Takes the visitor and session ids from uri's query, when it carries well-formed ones.
     */
    void adopt(Uri uri) {
        if (uri == null || !uri.isHierarchical()) {
            return;
        }
        String visitorId = uri.getQueryParameter(VISITOR_PARAM);
        String sessionId = uri.getQueryParameter(SESSION_PARAM);
        if (visitorId != null && ID.matcher(visitorId).matches()) {
            synchronized (this) {
                mVisitorId = visitorId;
                mStore.putValue(VISITOR_PARAM, visitorId);
            }
        }
        if (sessionId != null && ID.matcher(sessionId).matches()) {
            mSessionId = sessionId;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
