// Stand-in for the Fiksu tracking SDK class com.fiksu.asotracking.FiksuTrackingManager (not
// available from Maven Central). Only the members the app calls; it logs the launch and sends
// nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.util.Log;

public final class FiksuTrackingManager {

    private static final String TAG = "FiksuTrackingManager";

    private FiksuTrackingManager() {
    }

    /**
     * Called on each launch.
     */
    public static void initialize(Application app) {
        Log.d(TAG, "launch of " + app.getPackageName());
    }
}
