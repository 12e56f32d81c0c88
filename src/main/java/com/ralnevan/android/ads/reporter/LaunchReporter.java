package com.ralnevan.android.ads.reporter;

import android.content.Context;

/**
 * An advertiser that is told each time the app is launched.
 */
public interface LaunchReporter {

    public void sendTrackingOnLaunch(Context context);
}
