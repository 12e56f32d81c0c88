/*
 * Two system messages are added for bob before he logs in. After login the first shows with Skip
 * and View. Tapping View hands its link_url to a VIEW intent outside the app. The second message
 * must stay hidden while the app is not in front.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.call;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "view" on a system message opens its link, and the queue waits until the app shows again. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {
    @Test
    public void viewOpensTheLinkAndTheNextMessageWaits() throws Exception {
        // The first message's link_url is a game page; View must open exactly this address outside
        // the app.
        server().userByName("bob").messages.add(new JSONObject().put("title", "Event").put("text", "A new event starts.")
            .put("link_url", "http://127.0.0.1:8080/_gcard_info_list"));
        // The second message has an empty link_url and should not show after View is tapped.
        server().userByName("bob").messages.add(new JSONObject().put("title", "Later").put("text", "Not yet.").put("link_url", ""));
        Device device = loginPage();
        device.step(call("loginWithUsernameAndPassword", "bob", "bob-pass"));
        // Messages show in the order they were added, so "Event" comes first.
        assertTrue(device.step(LOGGED_IN).contains("Event\nA new event starts.\n[Skip]\n[View]"));
        String screen = device.step("tap:View");
        assertTrue(screen, screen.contains("opened outside the app: android.intent.action.VIEW http://127.0.0.1:8080/_gcard_info_list"));
        assertFalse(screen, screen.contains("Later"));
    }
}
