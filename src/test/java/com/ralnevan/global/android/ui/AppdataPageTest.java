package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page stores, reads and deletes the user's appdata. */
@RunWith(RobolectricTestRunner.class)
public class AppdataPageTest {
    @Test
    public void thePageUpdatesGetsAndDeletesEntries() {
        SdkPage page = SdkPage.newUser();
        // A % in the data reaches the page as it is.
        String stored = page.call("Appdata", "updateEntries", "[\"level\",\"motto\"]", "[\"7\",\"100% fun\"]");
        assertTrue(stored, stored.contains("\"level\":\"7\"") && stored.contains("\"motto\":\"100% fun\""));
        String read = page.call("Appdata", "getEntriesForKeys", "[\"level\",\"missing\"]");
        assertEquals("[0, null, {\"level\":\"7\"}]", read);
        assertEquals("[0, null]", page.call("Appdata", "deleteEntriesForKeys", "[\"level\"]"));
        assertEquals("[0, null, {\"motto\":\"100% fun\"}]", page.call("Appdata", "getEntriesForKeys", "[\"level\",\"motto\"]"));

        // Keys and values must pair up.
        assertTrue(page.call("Appdata", "updateEntries", "[\"a\",\"b\"]", "[\"1\"]").startsWith("[1, {\"code\":10002"));
    }
}
