/*
 * A new user with no friends opens the friend picker, sees the empty notice, and tapping OK
 * answers the page with code 1 and two empty lists. The server's sessions are then cleared, so the
 * same call's friend fetch fails and the page is answered with code 2 and the session message.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without friends the picker says so and answers dismiss; a failed friend fetch answers an error. */
@RunWith(RobolectricTestRunner.class)
public class FriendPickerEmptyTest {
    @Test
    public void noFriendsAnswersDismissAndAFailedFetchAnswersAnError() {
        Device device = newUser("non26");
        String screen = device.step(social("openFriendPicker", "3", true));
        assertTrue(screen, screen.contains("Coming soon: you have no friends to pick yet."));
        assertTrue(device.step("tap:OK").contains("JsTunnel.onResponse({\"parameterValues\": [1, null, [], []]"));

        server().sessions.clear();
        screen = device.step(social("openFriendPicker", "3", true));
        assertTrue(screen, screen.contains("JsTunnel.onResponse({\"parameterValues\": [2, "));
        assertTrue(screen, screen.contains("Your session has ended."));
    }
}
