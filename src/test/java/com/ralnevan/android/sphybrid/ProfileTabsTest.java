/*
 * Walks the community screen on one device: it adds a game with no package to the server, opens
 * the games list, and taps the download buttons. It then edits and saves the own profile, with a
 * badge as the icon, and exercises the unsaved-change guard through a tab switch, a broadcast and
 * the back key. Next it checks through reflection that the closed profile left nothing registered
 * with LocalBroadcastManager. Last, it opens another user's profile in its read-only form. The
 * steps share the device and the server state, so they must run in this order.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.start.Device;
import com.ralnevan.ww.android.social.ui.USUserProfileTabActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

/**
 * The community screen over the SDK page: the games list, opening a game, the own profile
 * saved with a badge from the avatar picker, the unsaved-change guard, another user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {
    @Test
    public void gamesAndTheOwnProfileWithABadgeThenAnotherUsersProfile() throws Exception {
        // The game added here has an empty package_name. The later tap on the third download
        // button expects this game's failure, so this row has to land third in the list.
        server().games.put(new JSONObject().put("id", "9").put("name", "Gone Game").put("publisher", "Nobody")
            .put("description", "No package.").put("package_name", "").put("icon_url", "/games/9/icon.png")
            .put("promotion_image_url", "/games/9/promotion.png").put("app_key", "z999").put("featured", false));
        Device device = newUser("pat25");
        String screen = device.step(social("showCommunityUI", "", false));
        assertTrue(screen, screen.contains("Card Quest") && screen.contains("Build the tallest tower."));
        screen = device.step("tap:#gameslist_item_download@2");
        assertTrue(screen, screen.contains("opened outside the app: android.intent.action.VIEW market://details?id=example.tiletowers"));
        screen = device.step("tap:#gameslist_item_download@3");
        // With no package to link to, the row shows an error dialog and fires no outside intent;
        // OK closes the dialog before the profile steps.
        assertTrue(screen, screen.contains("The game could not be opened.") && !screen.contains("opened outside"));
        device.step("tap:OK");

        device.step("tap:profile");
        device.step("type:firstName=Pat");
        // A discarded profile page, named by a string built at run time, restores the fields.
        LocalBroadcastManager.getInstance(device.app()).sendBroadcast(new Intent("UserProfileTabChanged").putExtra("page", new String("profile")));
        // settle lets the broadcast be delivered and handled before the fields are printed.
        device.settle();
        // The restore wiped the typed first name, which is why it is typed again before the guard
        // is tried.
        assertFalse(device.print("restored").contains("field #firstName: Pat"));
        device.step("type:firstName=Pat");
        // Leaving a changed profile for another tab asks first; Cancel keeps the typed value on
        // screen, as the next assert shows.
        assertTrue(device.step("tap:games").contains("Discard your changes?"));
        assertTrue(device.step("tap:Cancel").contains("field #firstName: Pat"));
        device.step("tap:Change");
        device.step("tap:#icon@2");
        assertTrue(device.step("tap:Save").contains("toast: Profile saved."));
        State.User user = server().userByName("pat25");
        assertEquals("Pat", user.firstName);
        // The server stores the badge exactly as this path string, query part included.
        assertEquals("/system/badges/icons/000/000/002/small/2.png?1326307162", user.badge);

        // The save cleared the changed state, so switching to settings and back raises no guard;
        // only the new last name does.
        device.step("tap:settings");
        device.step("tap:profile");
        device.step("type:lastName=Unsaved");
        assertTrue(device.step("back").contains("Discard your changes?"));
        // Discard closes the profile without saving and brings back the activity beneath it.
        assertTrue(device.step("tap:Discard").contains("activity: RalnevanWebViewActivity"));
        // The last name on the server is still empty, because the discarded change was never sent.
        assertEquals("", user.lastName);
        // The closed profile leaves no receiver behind.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        // mActions is LocalBroadcastManager's private map from action string to registered
        // receivers, reached here by reflection.
        actions.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(device.app()));
        // The profile listens for these four actions, and none of them may keep an entry once the
        // profile has closed.
        for (String action : new String[] {"UserProfileTabChanged", "User_Saved", "UserChangedSettings", USUserProfileTabActivity.getClassName() + ".Result"})
            assertEquals(action, null, registered.get(action));

        // Opening a profile by uid and nickname for another user shows the name and the profile
        // tab only.
        screen = device.step(social("openUserProfile", "{\"uid\":\"1002\",\"nickname\":\"bob\"}", false));
        assertTrue(screen, screen.contains("bob\n") && screen.contains("[profile]"));
        // The viewer may not edit a stranger's profile, so Save, Change and the settings tab must
        // all be absent.
        assertFalse(screen, screen.contains("[Save]") || screen.contains("[Change]") || screen.contains("[settings]"));
    }
}
