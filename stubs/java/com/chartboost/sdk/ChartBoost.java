// Stand-in for the ChartBoost ad SDK class com.chartboost.sdk.ChartBoost (not available from
// Maven Central). Only the members the app calls; install() checks its settings and records the
// ping locally, it sends nothing.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public final class ChartBoost {

    private static final String TAG = "ChartBoost";

    private static ChartBoost sharedChartBoost;

    private Context context;

    private String appId;

    private String appSignature;

    private ChartBoost() {
    }

    public static synchronized ChartBoost getSharedChartBoost() {
        if (sharedChartBoost == null) {
            sharedChartBoost = new ChartBoost();
        }
        return sharedChartBoost;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    /**
     * The install/launch ping. Needs a context, an app id and a signature.
     */
    public void install() {
        if (context == null || appId == null || appSignature == null) {
            Log.e(TAG, "install() needs a context, an app id and an app signature");
            return;
        }
        Log.d(TAG, "install ping for app " + appId + " from " + context.getPackageName());
    }
}
