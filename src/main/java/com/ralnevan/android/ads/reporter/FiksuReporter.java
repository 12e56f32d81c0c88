/*
 * Forwards install and launch events to the Fiksu tracking library. It needs no configuration of
 * its own beyond an optional log of the package name.
 */
package com.ralnevan.android.ads.reporter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.InstallTracking;
import com.ralnevan.android.ads.TrackingReceiver;

public final class FiksuReporter implements Advertiser, InstallReporter, LaunchReporter {

    @Override
    public boolean configure(Context context) {

        if (TrackingReceiver.reporterLoggingEnabled()) {
            Log.v(getClass().getSimpleName(), "App ID: " + context.getPackageName());
        }
        return true;
    }

    @Override
    public void sendTrackingOnInstall(Context context, Intent intent) {
        // A fresh InstallTracking receiver is given the install broadcast intent unchanged.
        new InstallTracking().onReceive(context, intent);
    }

    @Override
    public void sendTrackingOnLaunch(Context context) {
        // The cast requires the application context to be an Application instance; otherwise a
        // ClassCastException is thrown.
        FiksuTrackingManager.initialize((Application)context.getApplicationContext());
    }
}
