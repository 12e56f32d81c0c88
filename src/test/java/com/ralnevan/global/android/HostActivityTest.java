/*
 * Launches GameHostActivity through Device and checks that the SDK is initialized and that the
 * login page is shown while the host stays in front. The player inviter is then opened and
 * dismissed before bob logs in. After LOGGED_IN the host has read items with both Inventory
 * classes, and the test compares the answers it collected.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.start.Device;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game's own activity initializes the SDK, hosts the SDK's login page, and reads items. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    @Test
    public void theHostShowsTheLoginPageInsideItselfThenReadsItemsWithBothInventories() {
        Device device = Device.launch(GameHostActivity.class, null);
        assertTrue(Ralnevan.isInitialized());
        String screen = device.step(LoginSteps.LOADED);
        // front() is still the host while the login page's URL shows, so the page is drawn over
        // the host and not in an activity of its own.
        assertTrue(screen, device.front() instanceof GameHostActivity && screen.contains("page: https://127.0.0.1:8443/webview/registration.html"));
        // The player inviter opens over the login page and closes first; the login page closes after it.
        device.step("link:[{\"interface\":\"SocialService\",\"method\":\"openPlayerInviter\",\"parameterValues\":[],\"functions\":[]}]");
        device.step(LoginSteps.LOADED);
        device.step("link:[{\"interface\":\"JSUIWindow\",\"method\":\"dismissWindow\",\"parameterValues\":[],\"functions\":[]}]");
        device.step(LoginSteps.call("loginWithUsernameAndPassword", "bob", "bob-pass"));
        screen = device.step(LoginSteps.LOGGED_IN);
        assertTrue(screen, device.front() instanceof GameHostActivity && !screen.contains("registration.html"));
        // The callbacks may finish in any order, so the list is sorted first. Uppercase 'S' sorts
        // before 'e' and 'o', which gives the expected order of one success and one error from
        // each Inventory.
        Collections.sort(GameHostActivity.answers);
        assertEquals(Arrays.asList("Stamina potion costs 10", "error 20002", "old: Stamina potion costs 10",
            "old: error 20002 The server returned an error."), GameHostActivity.answers);
    }
}
