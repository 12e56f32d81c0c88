package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.sphybrid.LoginSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The page's window, log, initialize and logout calls (its analytics: AnalyticsTest). */
@RunWith(RobolectricTestRunner.class)
public class WindowPageTest {
    @Test
    public void thePageLogsReloadsLogsOutAndQuits() {
        SdkPage page = SdkPage.as("alice", "alice-pass");
        page.device.step("link:[{\"interface\":\"Logger\",\"method\":\"log\",\"message\":\"page says hi\",\"error\":false}]");
        assertTrue(ShadowLog.getLogsForTag("RalnevanWebView").stream().anyMatch(log -> "page says hi".equals(log.msg)));
        // The SDK is initialized already: this changes nothing, and alice stays logged in.
        page.send("Ralnevan", "initializeRalnevanWithStandardParameters", "0", "\"a819\"", "\"1.0\"", "\"a819-sandbox-key\"", "\"x\"");
        assertTrue(page.call("People", "getCurrentUser").contains("\"displayName\":\"alice\""));
        // The page loads again, under the progress until it tells that it has loaded.
        String screen = page.send("JSUIWindow", "presentPageWithKey", "\"ralnevan\"");
        assertTrue(screen, screen.contains("Please wait") && screen.contains("/webview/registration.html"));
        screen = page.device.step(LoginSteps.LOADED);
        assertTrue(screen, !screen.contains("Please wait") && screen.contains("page: https://127.0.0.1:8443/webview/registration.html"));

        assertEquals("[0, null]", page.call("SocialService", "executeLogout"));
        assertTrue(page.call("SocialService", "openBankDialog").startsWith("[1, {\"code\":10005"));
        // Quitting closes the login page unanswered, which the game takes as the user leaving.
        assertTrue(page.screen, page.send("JSUIWindow", "quitApplication").contains("the app has closed"));
    }
}
