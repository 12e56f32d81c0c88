package com.ralnevan.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.ads.reporter.Advertiser;
import com.ralnevan.android.ads.reporter.AppRedeemReporter;
import com.ralnevan.android.ads.reporter.ChartBoostReporter;
import com.ralnevan.android.ads.reporter.FiksuReporter;
import com.ralnevan.android.ads.reporter.FlurryReporter;
import com.ralnevan.android.ads.reporter.InstallReporter;
import com.ralnevan.android.ads.reporter.LaunchReporter;
import com.ralnevan.android.ads.reporter.LifeStreetReporter;
import com.ralnevan.android.ads.reporter.SessionReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad and install tracking. configure sets up the advertisers; the game then reports each launch
 * and its sessions, and the install referrer broadcast (com.android.vending.INSTALL_REFERRER)
 * received here is passed to the advertisers that track installs.
 */
public class TrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "TrackingReceiver";

    private static final List<LaunchReporter> launchReporters = new ArrayList<LaunchReporter>();

    private static final List<InstallReporter> installReporters = new ArrayList<InstallReporter>();

    private static final List<SessionReporter> sessionReporters = new ArrayList<SessionReporter>();

    private static boolean configured = false;

    public TrackingReceiver() {
    }

    /**
     * Creates the advertisers and configures each. Those whose configuration fails are left
     * out; the others are kept by what they track.
     */
    public static void configure(Context context) {
        launchReporters.clear();
        installReporters.clear();
        sessionReporters.clear();

        final Advertiser[] advertisers = new Advertiser[] {
                new FlurryReporter(),
                new ChartBoostReporter(),
                new FiksuReporter(),
                new LifeStreetReporter(),
                new AppRedeemReporter()
        };
        for (Advertiser advertiser : advertisers) {
            if (!advertiser.configure(context)) {
                Log.w(TAG, advertiser.getClass().getSimpleName() + " is not configured; it is left out");
                continue;
            }
            if (advertiser instanceof LaunchReporter) {
                launchReporters.add((LaunchReporter) advertiser);
            }
            if (advertiser instanceof InstallReporter) {
                installReporters.add((InstallReporter) advertiser);
            }
            if (advertiser instanceof SessionReporter) {
                sessionReporters.add((SessionReporter) advertiser);
            }
        }
        configured = true;
    }

    /**
     * Verbose reporter logging, switched on with "setprop log.tag.TrackingReceiver VERBOSE".
     */
    public static boolean reporterLoggingEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    /**
     * The install referrer broadcast. It may arrive in a process where the game has not run yet,
     * so the advertisers are configured first if needed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!configured) {
            configure(context);
        }
        if (reporterLoggingEnabled()) {
            Log.v(TAG, "Install broadcast: " + intent);
        }
        for (InstallReporter reporter : installReporters) {
            reporter.sendTrackingOnInstall(context, intent);
        }
    }

    /**
     * Tells the advertisers that the app was launched with the given intent.
     */
    public void sendTrackingOnLaunch(Context context, Intent intent) {
        if (reporterLoggingEnabled()) {
            Log.v(TAG, "Launch: " + intent);
        }
        for (LaunchReporter reporter : launchReporters) {
            reporter.sendTrackingOnLaunch(context);
        }
    }

    public void startSession(Context context, Intent intent) {
        if (reporterLoggingEnabled()) {
            Log.v(TAG, "Session start: " + intent);
        }
        for (SessionReporter reporter : sessionReporters) {
            reporter.start(context);
        }
    }

    public void stopSession(Context context) {
        for (SessionReporter reporter : sessionReporters) {
            reporter.stop(context);
        }
    }
}
