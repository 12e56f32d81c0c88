package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.content.Intent;

/**
 * An advertiser that is told of the install, through the install referrer broadcast.
 */
public interface InstallReporter {

    public void sendTrackingOnInstall(Context context, Intent intent);
}
