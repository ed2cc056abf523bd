package com.ralnotor.troposphere.utils.iab;

/** Base64 as the in-app billing helpers take it: standard text in, web-safe text out. */
public final class Base64 {
    private Base64() {
    }

    /** The bytes of standard Base64 text (line breaks allowed). */
    public static byte[] decode(String source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }

    /** Web-safe Base64 ('-' and '_'), on one line; '=' padding only when asked. */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(source, doPadding ? flags : flags | android.util.Base64.NO_PADDING);
    }
}
