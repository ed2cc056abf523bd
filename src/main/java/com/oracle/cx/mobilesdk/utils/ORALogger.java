package com.oracle.cx.mobilesdk.utils;

import android.util.Log;

/**
 * Basic logger tool for the SDK
 *
 */
public class ORALogger {

    /**
     * This is above every Android log priority, so setting it as the level suppresses all output.
     */
    public static final int NONE = Integer.MAX_VALUE;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    private static final int MAX_LENGTH = 4000;
    /**
     * VERBOSE messages are dropped until the level is lowered.
     */
    private static int logLevel = Log.DEBUG;

    /**
     * Methos to print verbose logs
     * @param tag Tag to mark the logs.
     * @param msg Log message
     */
    public static void v(final String tag, final String msg) {
        printLog(Log.VERBOSE, tag, msg);
    }

    /**
     * Methos to print debug logs
     * @param tag Tag to mark the logs.
     * @param msg Log message
     */
    public static void d(final String tag, final String msg) {
        printLog(Log.DEBUG, tag, msg);
    }

    /**
     * Methos to print info logs
     * @param tag Tag to mark the logs.
     * @param msg Log message
     */
    public static void i(final String tag, final String msg) {
        printLog(Log.INFO, tag, msg);
    }

    /**
     * Methos to print warning logs
     * @param tag Tag to mark the logs.
     * @param msg Log message
     */
    public static void w(final String tag, final String msg) {
        printLog(Log.WARN, tag, msg);
    }

    /**
     * Methos to print error logs
     * @param tag Tag to mark the logs.
     * @param msg Log message
     */
    public static void e(final String tag, final String msg) {
        printLog(Log.ERROR, tag, msg);
    }

    /**
     * Methos to print error logs for the exceptions
     * @param tag Tag to mark the logs.
     * @param message Log message
     * @param e Exception
     */
    public static void e(final String tag, final String message, final Throwable e) {
        // This overload bypasses printLog, so the message is not split into chunks.
        if (Log.ERROR >= logLevel) {
            Log.e(tag, message, e);
        }
    }

    /**
     * Method to actually print logs
     * @param priority Log priority
     * @param tag Log tag
     * @param msg Log message
     */
    private static void printLog(int priority, String tag, String msg){
        if(priority >= logLevel){
            // Long messages are logged as consecutive entries of at most 4000 chars. For example,
            // 9000 chars log as 4000, 4000 and 1000. msg must be non-null.
            if(msg.length() > MAX_LENGTH){
                printLog(priority, tag, msg.substring(0, MAX_LENGTH));
                printLog(priority, tag, msg.substring(MAX_LENGTH));
            } else {
                Log.println(priority, tag, msg);
            }
        }
    }

    /**
     * Method to set logging level
     * @param _logLevel logging level
     */
    public static void setLogLevel(int _logLevel) {
        // Any int is accepted. Messages whose priority is below it are dropped.
        logLevel = _logLevel;
    }

}
