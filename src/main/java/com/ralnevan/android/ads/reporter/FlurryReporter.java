/*
 * Wraps Flurry analytics sessions. configure reads the app ID from string resources into a field,
 * and start and stop open and close a Flurry session with it. configure should succeed before
 * start, since the stored ID is null until configure runs.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.ads.util.Util;

/**
 *
 * Create a strings.xml file in your values folder with the following entries:
 *
 * <string name="_ad_FlurryAppId">--------</string>
 *
 */
public final class FlurryReporter implements Advertiser, SessionReporter {

    private String mAppId;

    @Override
    public void start(Context context) {
        FlurryAgent.onStartSession(context, mAppId);
    }

    @Override
    public void stop(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public boolean configure(Context context) {

        mAppId = Util.getString(context, "_ad_FlurryAppId");
        // A missing ID is logged as an error and makes configure return false, so the advertiser
        // is treated as invalid.
        if (mAppId != null) {
            if (TrackingReceiver.reporterLoggingEnabled()) {
                Log.v(getClass().getSimpleName(), "App ID: " + mAppId);
            }
            return true;
        } else {
             Log.e(getClass().getSimpleName(), "App ID is missing from strings.xml");
        }

        return false;
    }

}
