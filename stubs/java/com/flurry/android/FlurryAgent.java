// Stand-in for the Flurry analytics SDK class com.flurry.android.FlurryAgent (not available from
// Maven Central in this shape). Only the members the app calls; it keeps the session state
// locally and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String apiKey;

    private static int openSessions;

    private FlurryAgent() {
    }

    /**
     * Starts (or joins) the usage session of the given app key.
     */
    public static synchronized void onStartSession(Context context, String key) {
        if (key == null) {
            Log.w(TAG, "onStartSession without an app key");
            return;
        }
        apiKey = key;
        openSessions++;
        Log.d(TAG, "session started for " + key + " (" + openSessions + " open)");
    }

    /**
     * Ends the session opened by the matching onStartSession.
     */
    public static synchronized void onEndSession(Context context) {
        if (openSessions == 0) {
            Log.w(TAG, "onEndSession without a started session");
            return;
        }
        openSessions--;
        Log.d(TAG, "session ended for " + apiKey + " (" + openSessions + " open)");
    }
}
