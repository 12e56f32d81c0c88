/*
 * Checks launch tracking, install referrer and session logging through Robolectric's log and the
 * server's recorded conversions. log joins every message logged under one tag, one per line.
 * Starting the app must log three reporters' start lines. A referrer with a unique campaign is
 * then delivered, followed by an install referrer broadcast that has none. The test polls until a
 * conversion is recorded and checks it. Registering, playing and quitting must then end the
 * session in the log.
 */
package com.ralnevan.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralnevan.start.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.server.State;

/**
 * The launch and the session follow the game's activity; the install referrer reaches each
 * install reporter, and the LifeStreet conversion reaches its tracking URL, the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Returns every message for the tag, each followed by a newline, or an empty string when none
     * was logged.
     */
    private static String log(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void launchSessionAndInstallReferrerReachTheReporters() throws Exception {
        Player p = new Player();
        State state = p.state;
        Device device = p.device;
        assertTrue(log("FlurryAgent"), log("FlurryAgent").contains("session started for standin-flurry-app"));
        assertTrue(log("ChartBoost"), log("ChartBoost").contains("install ping for app standin-chartboost-app"));
        assertTrue(log("AppRedeemSDK"), log("AppRedeemSDK").contains("engagement 0 registered"));

        // nanoTime makes the campaign unique, so a referrer from another run cannot match.
        String referrer = "utm_source=standin&utm_campaign=c" + System.nanoTime();
        device.step("referrer:" + referrer);
        // Without a referrer the LifeStreet reporter sends nothing.
        device.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(device.app().getPackageName()));
        // Lets the broadcast be handled before the logs are read.
        device.settle();
        assertTrue(log("InstallTracking"), log("InstallTracking").contains("install referrer: " + referrer));
        JSONObject conversion = null;
        // Up to 100 passes of 50 ms; the last recorded conversion is taken, and conversion stays
        // null if none arrives.
        for (int i = 0; i < 100 && conversion == null; i++) {
            Thread.sleep(50);
            synchronized (state) {
                conversion = state.conversions.isEmpty() ? null : state.conversions.get(state.conversions.size() - 1);
            }
        }
        assertEquals(referrer, conversion.getString("referrer"));
        assertEquals(device.app().getPackageName(), conversion.getString("package"));
        synchronized (state) {
            // Exactly one conversion: the referrer step sent one and the broadcast without a
            // referrer sent none.
            assertEquals(1, state.conversions.size());
        }

        p.register().play();
        device.step("back");
        device.step("tap:Yes");
        assertTrue(log("FlurryAgent"), log("FlurryAgent").contains("session ended"));
    }
}
