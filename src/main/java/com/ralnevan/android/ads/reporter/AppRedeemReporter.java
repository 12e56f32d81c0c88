/*
 * Registers the AppRedeem SDK as a reporter. configure reads four integer keys from string
 * resources and passes them to the SDK's initialize call. sendTrackingOnLaunch records an
 * engagement on each launch. The keys live only in local variables, so the class itself keeps no
 * state between calls.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.util.Log;

import com.appredeem.AppRedeemSDK;
import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.ads.util.Util;

/**
 *
 * Create a strings.xml file in your values folder with the following entries:
 *
 * <string name="_ad_AppRedeemSecretKeyA">--------</string>
 * <string name="_ad_AppRedeemSecretKeyB">--------</string>
 * <string name="_ad_AppRedeemSecretKeyC">--------</string>
 * <string name="_ad_AppRedeemSecretKeyD">--------</string>
 *
 */
public final class AppRedeemReporter implements Advertiser, LaunchReporter {

    @Override
    public boolean configure(Context context) {

        // Each key defaults to zero and stays zero when its resource is absent or is not a decimal
        // integer. Integer.parseInt throws NumberFormatException for null or malformed text, and
        // each empty catch leaves the default in place.
        int key1 = 0, key2 = 0, key3 = 0, key4 = 0;
        try {
            key1 = Integer.parseInt(Util.getString(context, "_ad_AppRedeemSecretKeyA"));
        } catch (NumberFormatException e) {}
        try {
            key2 = Integer.parseInt(Util.getString(context, "_ad_AppRedeemSecretKeyB"));
        } catch (NumberFormatException e) {}
        try {
            key3 = Integer.parseInt(Util.getString(context, "_ad_AppRedeemSecretKeyC"));
        } catch (NumberFormatException e) {}
        try {
            key4 = Integer.parseInt(Util.getString(context, "_ad_AppRedeemSecretKeyD"));
        } catch (NumberFormatException e) {}

        // A zero key only produces a warning. The SDK is still initialized with whatever values
        // were parsed.
        if (key1 == 0) Log.w(getClass().getSimpleName(), "Secret key A appears to be missing or invalid in strings.xml");
        if (key2 == 0) Log.w(getClass().getSimpleName(), "Secret key B appears to be missing or invalid in strings.xml");
        if (key3 == 0) Log.w(getClass().getSimpleName(), "Secret key C appears to be missing or invalid in strings.xml");
        if (key4 == 0) Log.w(getClass().getSimpleName(), "Secret key D appears to be missing or invalid in strings.xml");

        AppRedeemSDK.initialize(context, key1, key2, key3, key4);

        // Verbose output appears only when the shared logging switch in TrackingReceiver is on.
        // The package name is logged as the app ID, and a zero key is reported as missing.
        if (TrackingReceiver.reporterLoggingEnabled()) {
            Log.v(getClass().getSimpleName(), "App ID: " + context.getPackageName());
            // Only report whether each key is present; the key values stay out of the log
            Log.v(getClass().getSimpleName(), "Secret Key A: " + (key1 != 0 ? "<set>" : "<missing>"));
            Log.v(getClass().getSimpleName(), "Secret Key B: " + (key2 != 0 ? "<set>" : "<missing>"));
            Log.v(getClass().getSimpleName(), "Secret Key C: " + (key3 != 0 ? "<set>" : "<missing>"));
            Log.v(getClass().getSimpleName(), "Secret Key D: " + (key4 != 0 ? "<set>" : "<missing>"));
        }
        // Returns true even when some keys are zero, so callers treat this advertiser as valid
        // whenever configure completes.
        return true;
    }

    @Override
    public void sendTrackingOnLaunch(Context context) {
        AppRedeemSDK.registerEngagement(0);
    }
}
