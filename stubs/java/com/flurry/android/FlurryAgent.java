// Stand-in for the Flurry analytics SDK class com.flurry.android.FlurryAgent (not available from
// Maven Central in this shape). Only the members the app calls; it logs the session calls and
// sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Starts the usage session of the given app key.
     */
    public static void onStartSession(Context context, String key) {
        Log.d(TAG, "session started for " + key);
    }

    /**
     * Ends the session opened by the matching onStartSession.
     */
    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }
}
