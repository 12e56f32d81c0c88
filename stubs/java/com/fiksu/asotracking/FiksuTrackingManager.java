// Stand-in for the Fiksu tracking SDK class com.fiksu.asotracking.FiksuTrackingManager (not
// available from Maven Central). Only the members the app calls; it records the launch locally
// and sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.util.Log;

public final class FiksuTrackingManager {

    private static final String TAG = "FiksuTrackingManager";

    private static Application application;

    private FiksuTrackingManager() {
    }

    /**
     * Called on each launch; the first call binds the tracker to the application.
     */
    public static synchronized void initialize(Application app) {
        if (application == null) {
            application = app;
            Log.d(TAG, "initialized for " + app.getPackageName());
        } else {
            Log.d(TAG, "launch of " + app.getPackageName());
        }
    }
}
