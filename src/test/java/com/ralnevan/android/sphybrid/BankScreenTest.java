package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnevan.start.Device;
import com.ralnevan.ww.android.bank.ui.BankActivityShard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bank over the SDK page shows the balance and the coin packs; a purchase declined at the
 * confirmation and one the store leaves unpaid both end cancelled; closing answers and unbinds billing.
 */
@RunWith(RobolectricTestRunner.class)
public class BankScreenTest {
    @Test
    public void coinPacksAreShownAndAnUnpaidPurchaseEndsCancelled() {
        Device device = newUser("bank31");
        String screen = device.step(social("openBankDialog", "", true));
        assertTrue(screen, screen.contains("Buy coins\n100\n[Customer support]\n100\n$0.99\n550\n$4.99"));
        assertTrue(device.step("tap:$4.99").contains("Buy 550 coins for $4.99?"));
        assertTrue(device.step("tap:Cancel").contains("Your purchase was cancelled."));
        device.step("tap:OK");
        assertTrue(device.step("tap:$0.99").contains("Buy 100 coins for $0.99?"));
        assertFalse(shadowOf(device.app()).getBoundServiceConnections().isEmpty());
        assertTrue(device.step("tap:OK").contains("Your purchase was cancelled."));
        device.step("tap:OK");
        assertEquals(100, server().userByName("bank31").balance);
        assertTrue(device.step("tap:Customer support").contains("opened outside the app: android.intent.action.VIEW"));

        screen = device.step("back");
        assertTrue(screen, screen.contains("JsTunnel.onResponse({\"parameterValues\": [0, null],\"callback\": \"cb\"})"));
        assertTrue(shadowOf(device.app()).getBoundServiceConnections().isEmpty());

        // A bank shown over the page and recreated, e.g. on a configuration change, closes as one dialog.
        BankActivityShard shard = new BankActivityShard(device.front(), new Intent(), null);
        shard.onCreate(null, device.front());
        shard.recreate();
        device.settle();
        device.step("back");
        assertTrue(shadowOf(device.app()).getBoundServiceConnections().isEmpty());
    }
}
