package com.fenlalio.mobilepaymentssdk;

import android.util.Log;

/**
 * Logs only against the sandbox gateway, because messages may hold card authentication data.
 */
class Logger {
    static void log(String tag, String message) {
        if (IPCProtocol.isSandbox) {
            Log.d(tag, message);
        }
    }
}
