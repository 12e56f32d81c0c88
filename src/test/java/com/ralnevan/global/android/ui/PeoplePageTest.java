/*
 * Logs alice in through the page and exercises the People tunnel interface: single and batch user
 * lookups, the friend lists with their paging numbers, and invites, whose effect is checked in the
 * server state.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** A page asks for people and invites a friend. */
@RunWith(RobolectricTestRunner.class)
public class PeoplePageTest {
    @Test
    public void thePageGetsUsersAndFriendsAndInvites() {
        SdkPage page = SdkPage.as("alice", "alice-pass");
        assertTrue(page.call("People", "getCurrentUser").matches("\\[0, null, \\{\"user_id\":\"1001\",\"displayName\":\"alice\".*"));
        assertTrue(page.call("People", "getUserForId", "\"1002\"").contains("\"displayName\":\"bob\""));
        // An unknown id is answered with an error whose localizedDescription names the id.
        assertTrue(page.call("People", "getUserForId", "\"9999\"").contains("\"localizedDescription\":\"No such user: 9999\""));
        // One id is answered with a single user, which is still a list of one.
        assertTrue(page.call("People", "getUsersForIds", "[\"1002\"]").matches("\\[0, null, \\[\\{\"user_id\":\"1002\".*\\}\\]\\]"));
        // Splitting on the User type marker gives one piece more than the users in the answer, so
        // two ids yield two users.
        assertEquals(2, page.call("People", "getUsersForIds", "[\"1002\",\"1003\"]").split("\"__type\":\"User\"").length - 1);

        String friends = page.call("People", "getFriendsForUser", "{\"user_id\":\"1001\"}", "10", "1");
        // The two trailing numbers follow the arguments 10 and 1; the last equals the count of
        // listed users, 2 for all friends here and 1 for those with the game below.
        assertTrue(friends, friends.contains("\"bob\"") && friends.contains("\"carol\"") && friends.endsWith("], 1, 2]"));
        String players = page.call("People", "getFriendsWithGameForUser", "{\"user_id\":\"1001\"}", "10", "1");
        assertTrue(players, players.contains("\"bob\"") && !players.contains("\"carol\"") && players.endsWith("], 1, 1]"));

        assertEquals("[0, null]", page.call("People", "sendFriendInviteToUserIfPossible", "\"1003\""));
        // The invite is read back from alice's user record in the server state.
        assertTrue(StandInServer.start().state().users.get("1001").invited.contains("1003"));
        // An unknown invitee fails with status 1 and code 404.
        assertTrue(page.call("People", "sendFriendInviteToUserIfPossible", "\"9999\"").startsWith("[1, {\"code\":404"));
    }
}
