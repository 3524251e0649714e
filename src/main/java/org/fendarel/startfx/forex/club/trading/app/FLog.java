/*
 * Forwards each tagged message unchanged to the matching android.util.Log level; the verbose and
 * warning levels also take a throwable, so all of the app's logging goes through these static
 * methods.
 */
package org.fendarel.startfx.forex.club.trading.app;

import android.util.Log;

/**
 * The application's logging calls, written to the Android log.
 */
public class FLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Android appends the throwable's stack trace to the message, which the request handlers use
     * to log failed calls.
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private FLog() {
    }

}
