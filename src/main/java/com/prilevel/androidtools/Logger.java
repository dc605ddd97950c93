/*
 * Static wrappers over the Android log: debug lines, and errors with their message and stack
 * trace.
 */
package com.prilevel.androidtools;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(Throwable t) {
        Log.e("Logger", String.valueOf(t.getMessage()), t);
    }
}
