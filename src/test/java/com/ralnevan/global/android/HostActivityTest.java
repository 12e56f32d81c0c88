package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J32: a game's own activity initializes the SDK, hosts the SDK's login page, and reads items. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    private static final String LINK = "link:[{\"interface\":\"JSUIWindow\",\"method\":\"%s\",\"parameterValues\":%s,\"functions\":[]}]";

    @Test
    public void theHostShowsTheLoginPageInsideItselfThenReadsItemsWithBothInventories() {
        Device device = Device.launch(GameHostActivity.class, null);
        assertTrue(Ralnevan.isInitialized());
        String screen = device.step(String.format(LINK, "documentLoaded", "[]"));
        assertTrue(screen, device.front() instanceof GameHostActivity && screen.contains("page: https://127.0.0.1:8443/webview/registration.html"));
        device.step(String.format(LINK, "loginWithUsernameAndPassword", "[\"bob\",\"bob-pass\"]").replace("JSUIWindow", "Auth"));
        screen = device.step(String.format(LINK, "dismissAndReturnArrayToNative", "[[\"0\"]]"));
        assertTrue(screen, device.front() instanceof GameHostActivity && !screen.contains("registration.html"));
        assertEquals(Arrays.asList("Stamina potion costs 10", "error 20002", "old: Stamina potion costs 10",
            "old: error 20002 The server returned an error."),
            sorted(GameHostActivity.answers));
    }

    private static List<String> sorted(List<String> answers) {
        List<String> copy = new ArrayList<String>(answers);
        java.util.Collections.sort(copy);
        return copy;
    }
}
