/*
 * Drives a freshly registered user's page through the RemoteNotification, Reward and
 * RewardCampaign tunnel interfaces and checks both the JSON answers and what StandInServer's State
 * keeps. Answers are compared as text: a status first (0 on success, 1 followed by an error object
 * with a code), then the error slot, then any results.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;
import standin.server.StandInServer;

/** A page turns remote notifications off and sends some, redeems reward codes and lists campaigns. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndRewardsPageTest {
    @Test
    public void thePageSendsNotificationsAndRedeemsCodes() {
        SdkPage page = SdkPage.newUser();
        State state = StandInServer.start().state();
        // The display name is cut out of the getCurrentUser answer with a regex and looked up in
        // the server state, so later checks on me.balance and me.notifications see what the server
        // changed.
        State.User me = state.userByName(page.call("People", "getCurrentUser").replaceAll(".*\"displayName\":\"(\\w+)\".*", "$1"));
        // Notifications start enabled for a new user, and the getter reflects the setter's false
        // at once.
        assertEquals("[0, null, true]", page.call("RemoteNotification", "getRemoteNotificationsEnabled"));
        assertEquals("[0, null]", page.call("RemoteNotification", "setRemoteNotificationsEnabled", "false"));
        assertEquals("[0, null, false]", page.call("RemoteNotification", "getRemoteNotificationsEnabled"));

        // The two trailing arrays are parallel keys and values; the stored notification below
        // shows game mapped to 7.
        String toBob = page.call("RemoteNotification", "sendToUserId", "\"1002\"", "\"Your turn!\"", "1", "\"default\"",
            "\"turn\"", "\"\"", "\"\"", "[\"game\"]", "[\"7\"]");
        assertTrue(toBob, toBob.contains("\"recipient_id\":\"1002\",\"status\":\"queued\""));
        String kept = state.users.get("1002").notifications.get(0).toString();
        // The stored message is form-encoded, so the space becomes + and the exclamation mark %21.
        assertTrue(kept, kept.contains("\"message\":\"Your+turn%21\"") && kept.contains("\"game\":\"7\""));
        String toMe = page.call("RemoteNotification", "sendToUser", "{\"user_id\":\"" + me.id + "\"}", "\"Hi\"", "0",
            "\"\"", "\"\"", "\"\"", "\"\"", "[]", "[]");
        // Notifications were turned off above for this user, so the send answers disabled and
        // nothing is stored for them.
        assertTrue(toMe, toMe.contains("\"status\":\"disabled\"") && me.notifications.isEmpty());
        // An unknown recipient id fails with status 1 and code 404.
        assertTrue(page.call("RemoteNotification", "sendToUserId", "\"9999\"", "\"Hi\"", "0", "\"\"", "\"\"", "\"\"",
            "\"\"", "[]", "[]").startsWith("[1, {\"code\":404"));

        int coins = me.balance;
        String redeemed = page.call("Reward", "redeemRewardCode", "\"FRIEND25\"");
        // A redemption answers with a user object, a number and the reward's text; the balance
        // check next shows the 25 coins credited.
        assertTrue(redeemed, redeemed.matches("\\[0, null, \\{\"user_id\":\"1001\".*\\}, \\d+, \"25 coins\"\\]"));
        assertEquals(coins + 25, me.balance);
        assertTrue(page.call("Reward", "redeemRewardCode", "\"NOPE\"").contains("No such reward code."));
        // The campaigns arrive typed, with the fields a RewardCampaign keeps.
        String campaigns = page.call("RewardCampaign", "getActiveCampaigns");
        // The campaign list must carry the typed __type field next to id, name and description.
        assertTrue(campaigns, campaigns.startsWith("[0, null, [") && campaigns.contains("{\"id\":\"2\",\"name\":\"Bring a friend\","
            + "\"description\":\"You and your friend get 25 coins.\",\"__type\":\"RewardCampaign\"}"));
    }
}
