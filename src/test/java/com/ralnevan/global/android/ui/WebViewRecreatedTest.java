/*
 * Launches the app, opens the SDK login page, changes the device language so the web view activity
 * is recreated, then checks that the login page still shows and that a login made after the change
 * still carries the app on into the game.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertTrue;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK page's activity recreated by a change of the device's language is no dismissal. */
@RunWith(RobolectricTestRunner.class)
public class WebViewRecreatedTest {
    @Test
    public void theLoginPageShowsAgainAfterTheLanguageChanges() {
        Device device = Device.launch(null);
        device.step("tap:127.0.0.1:8080");
        // The config step sets the French qualifier and sends a configuration change to the front
        // activity; afterwards the front must still be RalnevanWebViewActivity, not treated as
        // dismissed.
        String screen = device.step("config:+fr");
        assertTrue(screen, device.front() instanceof RalnevanWebViewActivity && screen.contains("/webview/registration.html"));
        // The page has to report itself loaded before its login call is sent.
        device.step(LoginSteps.LOADED);
        device.step(LoginSteps.call("loginWithUsernameAndPassword", "bob", "bob-pass"));
        screen = device.step(LoginSteps.LOGGED_IN);
        assertTrue(screen, device.front() instanceof WebGameFrameworkActivity && screen.contains("/_gcard_agreement?"));
    }
}
