/*
 * Reports an install referrer to LifeStreet by handing the referrer string from the install intent
 * to a LifeStreetConversionTracker. configure does no setup beyond optional logging and always
 * returns true.
 */
package com.ralnevan.android.ads.reporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.ads.TrackingReceiver;

public final class LifeStreetReporter implements Advertiser, InstallReporter {

    @Override
    public void sendTrackingOnInstall(final Context context, final Intent intent) {
        // Intents without a referrer extra are ignored, and nothing is sent for them.
        if (intent.hasExtra("referrer")) {
            if (TrackingReceiver.reporterLoggingEnabled()) {
                Log.v(getClass().getSimpleName(), "Tracking on install. Referrer: " + intent.getStringExtra("referrer"));
            }
            // With an Activity, the tracker is created and executed on its UI thread, and any
            // Throwable there is printed rather than propagated. Other contexts run it directly on
            // the calling thread, where exceptions are not caught.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new LifeStreetConversionTracker(context).execute(intent.getStringExtra("referrer"));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            } else {
                new LifeStreetConversionTracker(context).execute(intent.getStringExtra("referrer"));
            }
        }
    }

    @Override
    public boolean configure(Context context)
    {
        if (TrackingReceiver.reporterLoggingEnabled()) {
            Log.v(getClass().getSimpleName(), "App ID: " + context.getPackageName());
        }
        return true;
    }
}
