// Stand-in for the AppRedeem SDK class com.appredeem.AppRedeemSDK (not available from Maven
// Central). Only the members the app calls; it keeps its settings and counts engagements
// locally, it sends nothing.
package com.appredeem;

import android.content.Context;
import android.util.Log;

public final class AppRedeemSDK {

    private static final String TAG = "AppRedeemSDK";

    private static Context appContext;

    private static int[] secretKeys;

    private static int engagements;

    private AppRedeemSDK() {
    }

    public static synchronized void initialize(Context context, int keyA, int keyB, int keyC, int keyD) {
        appContext = context.getApplicationContext();
        secretKeys = new int[] { keyA, keyB, keyC, keyD };
        Log.d(TAG, "initialized for " + context.getPackageName());
    }

    /**
     * Records an engagement of the given type. Needs initialize first.
     */
    public static synchronized void registerEngagement(int type) {
        if (appContext == null || secretKeys == null) {
            Log.e(TAG, "registerEngagement before initialize");
            return;
        }
        engagements++;
        Log.d(TAG, "engagement " + type + " registered (" + engagements + " in all)");
    }
}
