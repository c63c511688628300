/*
 * Stand-in for Flurry's analytics agent, which no registry serves: it keeps the key and counts the
 * open sessions, and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static String apiKey;
    public static int openSessions;

    public static void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }
}
