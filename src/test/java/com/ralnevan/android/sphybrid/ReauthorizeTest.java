package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.AGREE;
import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.call;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static com.ralnevan.android.sphybrid.LoginSteps.sessionOf;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: /reauthorize and the 23-hour expiry give a new game session and load the page with it. */
@RunWith(RobolectricTestRunner.class)
public class ReauthorizeTest {
    @Test
    public void reauthorizeAndTheDailyExpiryRenewTheGameSession() {
        Device device = loginPage();
        device.step(call("loginWithUsernameAndPassword", "carol", "carol-pass"));
        String first = sessionOf(device.step(LOGGED_IN));
        device.step(AGREE);

        String screen = device.step("link:sphybrid:///reauthorize?path=_gcard_itemshops");
        assertTrue(screen, screen.contains("/_gcard_itemshops?session_id="));
        String second = sessionOf(screen);
        assertNotEquals(first, second);

        WebGameFrameworkActivity game = (WebGameFrameworkActivity) device.front();
        game.getLoginSessionHandler().getLastCreateDate().setTime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        screen = device.step("link:_gcard_friend");
        assertTrue(screen, screen.contains("/_gcard_my_room?session_id="));
        assertNotEquals(second, sessionOf(screen));
    }
}
