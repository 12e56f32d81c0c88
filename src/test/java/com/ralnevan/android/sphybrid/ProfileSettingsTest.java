/*
 * Drives a newly registered user through the community screen's settings tab, where each save is
 * refused for one fault at a time: first the e-mail, then a short password, then a confirmation
 * that differs. The steps only work in this order, because each fix leaves the next fault as the
 * only one left. The test then reads the user by name from the server's State and checks the
 * stored fields. Last, it picks a photo from the gallery as the profile icon and checks where the
 * uploaded file landed.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

/** The settings tab's checks and save, and a photo from the gallery uploaded as the own icon. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    @Test
    public void settingsAreCheckedThenSavedAndAPhotoIsUploaded() throws Exception {
        Device device = newUser("set25");
        device.step(social("showCommunityUI", "", false));
        device.step("tap:settings");
        device.step("type:emailAddress=set25.mail.example");
        assertTrue(device.step("tap:Save").contains("toast: Please enter a valid e-mail address."));
        device.step("type:emailAddress=new25@mail.example");
        // "abc" has 3 characters, one below the 4-character minimum that the next toast names.
        device.step("type:newPassword=abc");
        device.step("type:confirmPassword=abc");
        assertTrue(device.step("tap:Save").contains("toast: The password must be 4 to 25 characters long."));
        device.step("type:newPassword=secret25");
        // The 8-character password is valid now, so only the differing confirmation can be what
        // the next save refuses.
        device.step("type:confirmPassword=secret52");
        assertTrue(device.step("tap:Save").contains("toast: The password confirmation does not match."));
        device.step("type:confirmPassword=secret25");
        device.step("tap:Send me game news and updates");
        assertTrue(device.step("tap:Save").contains("toast: Settings saved."));
        // The settings save wrote to the server's state, so the user found by name already holds
        // the new values.
        State.User user = server().userByName("set25");
        assertEquals("new25@mail.example", user.email);
        assertEquals("secret25", user.password);
        assertTrue(user.optIn);

        device.step("tap:profile");
        device.step("tap:Change");
        // On this screen, tapping #icon@1 leads to a gallery pick, and the returned screen text
        // reports it; ProfileTabsTest taps #icon@2 and gets a badge instead.
        assertTrue(device.step("tap:#icon@1").contains("picked in the gallery"));
        assertTrue(device.step("tap:Save").contains("toast: Profile saved."));
        // This reads the User fetched before the profile save without fetching again, so it sees
        // the upload only if the server updates that same object. The URL must sit under the
        // user's own id in /photos/ on the assets host.
        assertTrue(user.photoUrl, user.photoUrl.startsWith(server().assetsHost + "/photos/" + user.id + "/"));
    }
}
