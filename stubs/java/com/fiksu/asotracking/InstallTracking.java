// Stand-in for the Fiksu tracking SDK receiver com.fiksu.asotracking.InstallTracking (not
// available from Maven Central). Only the members the app calls; it logs the install referrer and
// sends nothing.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTracking extends BroadcastReceiver {

    private static final String TAG = "InstallTracking";

    public InstallTracking() {
    }

    /**
     * The install referrer broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "install referrer: " + intent.getStringExtra("referrer"));
    }
}
