package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.global.android.bank.ui.BalanceButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's SocialService calls each open or do what their names say. */
@RunWith(RobolectricTestRunner.class)
public class SocialServicePageTest {
    @Test
    public void thePageShowsAToastTheBalanceButtonTheShareChooserAndThePlayerInviter() {
        SdkPage page = SdkPage.as("alice", "alice-pass");
        assertTrue(page.screen, page.send("SocialService", "showToast", "\"Hello from the page\"").contains("toast: Hello from the page"));
        assertEquals("[0, null]", page.call("SocialService", "showBalanceButton", "10", "10", "200", "60"));
        ViewGroup content = (ViewGroup) page.device.front().findViewById(android.R.id.content);
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button instanceof BalanceButton && button.isShown());
        page.send("SocialService", "hideBalanceButton");
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertTrue(page.send("SocialService", "openOSViralChannel").contains("opened outside the app: android.intent.action.CHOOSER"));
        // The login page's own login is in progress.
        assertTrue(page.call("SocialService", "executeLogin").startsWith("[1, {\"code\":30004"));
        assertTrue(page.call("SocialService", "executeLoginWithParams", "[\"mode\"]", "[\"signup\"]").startsWith("[1, {\"code\":30004"));

        // The player inviter opens over the login page, and answers when it closes.
        String inviter = page.open("SocialService", "openPlayerInviter");
        assertTrue(page.screen, page.screen.contains("page (hidden): https://127.0.0.1:8443/webview/playinvite.html"));
        page.device.step(LoginSteps.LOADED);
        page.send("JSUIWindow", "dismissWindow");
        assertEquals("[0, null]", page.answer(inviter));
        assertTrue(page.screen, !page.screen.contains("playinvite.html") && page.screen.contains("page: https://127.0.0.1:8443/webview/registration.html"));
        // The login page hears its page again: it closes with the user logged in, and the game goes on.
        String screen = page.send("JSUIWindow", "dismissAndReturnArrayToNative", "[\"0\"]");
        assertTrue(screen, page.device.front() instanceof WebGameFrameworkActivity && screen.contains("/_gcard_agreement?"));
    }
}
