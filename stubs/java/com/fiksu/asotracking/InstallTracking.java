// Stand-in for the Fiksu tracking SDK receiver com.fiksu.asotracking.InstallTracking (not
// available from Maven Central). Only the members the app calls; it keeps the install referrer
// locally and sends nothing.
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
     * The install referrer broadcast: keeps its "referrer" extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            Log.d(TAG, "install broadcast without a referrer");
            return;
        }
        context.getSharedPreferences("fiksu_install_tracking", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer).commit();
        Log.d(TAG, "install referrer kept: " + referrer);
    }
}
