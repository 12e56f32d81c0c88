/*
 * Logs bob in, reads his blacklist, checks one user against it, and checks a phrase for blocked
 * words, each through the page.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page reads a blacklist, checks a user against it, and checks text for blocked words. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistAndProfanityPageTest {
    /**
     * bob's user id, the owner of the blacklist read below.
     */
    private static final String BOB = "{\"user_id\":\"1002\"}";

    @Test
    public void thePageChecksBlacklistsAndWords() {
        SdkPage page = SdkPage.as("bob", "bob-pass");
        String blocked = page.call("Blacklist", "fetchBlacklistOfUser", BOB, "10", "1");
        // The answer ends with a start of 1 and a total of 1, so carol is the only blocked user.
        assertTrue(blocked, blocked.contains("\"displayName\":\"carol\"") && blocked.endsWith("], 1, 1]"));
        // 1003 is on bob's blacklist, so the check answers true.
        assertEquals("[0, null, true]", page.call("Blacklist", "checkBlacklistOfUserForUser", BOB, "{\"user_id\":\"1003\"}"));

        // "Oh HECK, no" is not flagged.
        assertEquals("[0, null, false]", page.call("Profanity", "checkProfanity", "\"Oh HECK, no\""));
    }
}
