/*
 * Thin wrappers over android.util.Log. The debug variants pass the message through String.valueOf,
 * so a null message is logged as "null"; info, warn and error pass it as given.
 */
package com.obtarel.west.lcd.sdk.internal.log;

import android.util.Log;

public final class AppLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable error) {
        Log.d(tag, String.valueOf(message), error);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
