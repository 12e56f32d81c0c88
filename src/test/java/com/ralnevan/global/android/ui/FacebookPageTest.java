package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's Facebook calls reach the Facebook sign-in, where nobody can sign in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {
    @Test
    public void everyFacebookCallEndsCancelledOrInAnError() {
        SdkPage page = SdkPage.as("alice", "alice-pass");
        assertEquals("[0, null, false]", page.call("FacebookInterface", "isSessionValid"));
        assertTrue(page.call("FacebookInterface", "loginToFacebook").startsWith("[1, {\"code\":30001"));
        assertTrue(page.call("FacebookInterface", "showShareDialog").startsWith("[1, {\"code\":10001"));
        assertTrue(page.call("FacebookInterface", "getFriends", "10", "0").startsWith("[1, {\"code\":10001"));
        // Status 4: cancelled.
        assertTrue(page.call("Auth", "loginToRalnevanWithFacebook").startsWith("[4, {\"code\":30001"));
        // Without a Facebook session there is no access token to register with.
        assertTrue(page.call("Auth", "registerUserWithFacebook", "\"alice@example.com\"", "1").startsWith("[1, {\"code\":10003"));
    }
}
