/*
 * Formats a message in the US locale and passes it to the platform log at debug, info, warning or
 * error level. An error can carry a throwable.
 */
package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

import java.util.Locale;

/** Logging with printf-style messages. */
public class TropoLogger {
    private TropoLogger() {
    }

    private static String format(String fmt, Object... args) {
        // Without arguments the text goes out as it is, so a '%' in it cannot make String.format
        // fail.
        return args == null || args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void e(String tag, Throwable t, String fmt, Object... args) {
        Log.e(tag, format(fmt, args), t);
    }
}
