package com.prilevel.androidtools;

import android.content.Context;
import android.os.Bundle;

/**
 * Analytics events. No analytics back end is bundled, so the events only go to the debug log;
 * safe on any thread.
 */
public final class Answers {

    private Answers() {
    }

    public static void logContentView(Context context, Bundle content) {
        Logger.d("Answers", "content view " + content);
    }

    public static void logLogin(Context context, boolean success) {
        Logger.d("Answers", "login " + success);
    }

    public static void logCustom(Context context, String event, Bundle attributes) {
        Logger.d("Answers", event + " " + attributes);
    }
}
