/*
 * Reports app installs to ChartBoost on each launch, using an app ID and signature read from
 * string resources. configure stores both in fields and returns false if either is missing.
 * sendTrackingOnLaunch reads those fields, so it depends on configure having run first; otherwise
 * it hands nulls to the SDK.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.ChartBoost;
import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.ads.util.Util;

/**
 *
 * Create a strings.xml file in your values folder with the following entries:
 *
 * <string name="_ad_ChartBoostAppId">--------</string>
 * <string name="_ad_ChartBoostAppSignature">--------</string>
 *
 */
public final class ChartBoostReporter implements Advertiser, LaunchReporter {

    private String mAppId, mAppSignature;

    @Override
    public void sendTrackingOnLaunch(Context context) {
        if (TrackingReceiver.reporterLoggingEnabled()) {
            Log.d(getClass().getSimpleName(), "Sending ChartBoost ping");
        }
        // The SDK instance is shared, so the context and credentials are set on it again before
        // every install call.
        ChartBoost cb = ChartBoost.getSharedChartBoost();
        cb.setContext(context);

        cb.setAppId(mAppId);
        cb.setAppSignature(mAppSignature);

        cb.install();
    }

    @Override
    public boolean configure(Context context) {

        mAppId = Util.getString(context, "_ad_ChartBoostAppId");
        mAppSignature = Util.getString(context, "_ad_ChartBoostAppSignature");

        // Both values are required. If either is null, an error is logged for each missing one and
        // the method returns false.
        if (mAppId != null && mAppSignature != null) {

            if (TrackingReceiver.reporterLoggingEnabled()) {
                Log.v(getClass().getSimpleName(), "App ID: " + mAppId);
                // The signature is a secret, so its value is not logged
                Log.v(getClass().getSimpleName(), "App Signature: <set>");
            }
            return true;

        } else {

            if (mAppId == null) Log.e(getClass().getSimpleName(), "App ID is missing from strings.xml");
            if (mAppSignature == null) Log.e(getClass().getSimpleName(), "App signature is missing from strings.xml");

        }
        return false;
    }

 }
