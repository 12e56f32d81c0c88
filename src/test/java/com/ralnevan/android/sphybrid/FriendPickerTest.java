package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

/** The friend picker over the SDK page: dismissed, then up to the maximum picked and invited. */
@RunWith(RobolectricTestRunner.class)
public class FriendPickerTest {
    @Test
    public void dismissingAnswersDismissAndConfirmingInvitesThePickedFriendWithoutTheApp() {
        Device device = newUser("fri26");
        State.User user = server().userByName("fri26");
        server().befriend(user.id, "1002");
        server().befriend(user.id, "1003");
        String screen = device.step(social("openFriendPicker", "1", true));
        // Both friends are listed unchecked, with the full allowance of one still left.
        assertTrue(screen, screen.contains("Choose up to 1 friends\n1 left\nbob\n[ ] ") && screen.contains("carol\n[ ] "));
        assertTrue(device.step("back").contains("JsTunnel.onResponse({\"parameterValues\": [1, null, [], []]"));

        device.step(social("openFriendPicker", "1", true));
        // Checking row 1 (bob) uses the only slot, so none are left.
        assertTrue(device.step("tap:#friend_picker_list_item_checkbox@1").contains("0 left\nbob\n[x] "));
        // At 0 left, tapping row 2 must leave carol unchecked while bob stays checked.
        screen = device.step("tap:#friend_picker_list_item_checkbox@2");
        assertTrue(screen, screen.contains("0 left\nbob\n[x] ") && screen.contains("carol\n[ ] "));
        // Unchecking bob frees the slot, so the next tap can check carol; only she is picked at
        // Confirm.
        device.step("tap:#friend_picker_list_item_checkbox@1");
        device.step("tap:#friend_picker_list_item_checkbox@2");
        screen = device.step("tap:Confirm");
        assertTrue(screen, screen.contains("toast: Invitations sent."));
        assertTrue(screen, screen.contains("[0, null, [{\"user_id\":\"1003\""));
        assertEquals(Collections.singleton("1003"), user.invited);
    }
}
