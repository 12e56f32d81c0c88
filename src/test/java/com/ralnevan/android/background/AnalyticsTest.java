/*
 * Starts the app while the server refuses analytics, then restores it and checks that the refused
 * events still arrive. A 1100-character event and "TutorialDone" are then reported through the
 * tunnel before the player plays and quits. The test polls the server's recorded messages until
 * "ActivityStop" shows up. It then asserts the expected event ids, that the first message carried
 * more than one event, and that the oversized one never appeared.
 */
package com.ralnevan.android.background;

import static com.ralnevan.android.background.Player.tunnel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import standin.server.State;

/**
 * The SDK's events reach the analytics host in bulk; the message the host refused at the
 * start is sent again after the login; an event over the size limit is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheAnalyticsHostAndARefusedMessageIsSentAgainAfterLogin() throws Exception {
        // The state is shared with the server's threads, so every read or write below synchronizes
        // on it.
        State state = StandInServer.start().state();
        synchronized (state) {
            state.analyticsUp = false;
        }
        Player p;
        try {
            p = new Player();
        } finally {
            synchronized (state) {
                state.analyticsUp = true;
            }
        }
        p.register();
        char[] big = new char[1100];
        Arrays.fill(big, 'x');
        p.device.step(tunnel("Analytics", "reportEvent", "[\"" + new String(big) + "\"]", "[]"));
        p.device.step(tunnel("Analytics", "reportEvent", "[\"TutorialDone\"]", "[]"));
        p.play();
        p.device.step("back");
        p.device.step("tap:Yes");

        List<String> ids = new ArrayList<String>();
        // Up to 100 passes of 50 ms, about 5 seconds, stopping once the quit's "ActivityStop" has
        // been recorded.
        for (int i = 0; i < 100 && !ids.contains("ActivityStop"); i++) {
            Thread.sleep(50);
            // Each pass rebuilds the list from every message recorded so far, so ids from earlier
            // passes are not counted twice.
            ids.clear();
            synchronized (state) {
                for (JSONObject message : state.analyticsMessages) {
                    assertEquals("a819", message.getString("app"));
                    JSONArray events = message.getJSONArray("events");
                    for (int e = 0; e < events.length(); e++) {
                        ids.add(events.getJSONObject(e).getString("evid"));
                    }
                }
            }
        }
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("ActivityStart", "ralnevanBoot", "InitialSetupSession",
                "TutorialDone", "ActivityStop")));
        synchronized (state) {
            // More than one event in the first message shows that events were sent together in one
            // message.
            assertTrue(state.analyticsMessages.get(0).getJSONArray("events").length() > 1);
        }
        assertFalse(ids.contains(new String(big)));
    }
}
