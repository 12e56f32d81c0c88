// Stand-in for the AppRedeem SDK class com.appredeem.AppRedeemSDK (not available from Maven
// Central). Only the members the app calls; it logs them and sends nothing.
package com.appredeem;

import android.content.Context;
import android.util.Log;

public final class AppRedeemSDK {

    private static final String TAG = "AppRedeemSDK";

    private AppRedeemSDK() {
    }

    public static void initialize(Context context, int keyA, int keyB, int keyC, int keyD) {
        Log.d(TAG, "initialized for " + context.getPackageName());
    }

    /**
     * Records an engagement of the given type.
     */
    public static void registerEngagement(int type) {
        Log.d(TAG, "engagement " + type + " registered");
    }
}
