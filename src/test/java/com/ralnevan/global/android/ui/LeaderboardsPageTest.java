/*
 * Uses a newly registered user's page to read the leaderboards, a leaderboard by id and by ids,
 * and other users' scores. The page then sets and deletes the user's own score on the High score
 * board. The same delete is run twice: it succeeds the first time and fails with 404 once no score
 * is left.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page reads the leaderboards and their scores, and sets and deletes the user's score. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsPageTest {
    /**
     * The High score leaderboard, id 1.
     */
    private static final String HIGH_SCORE = "{\"id\":\"1\"}";

    @Test
    public void thePageReadsLeaderboardsAndScoresAndKeepsItsOwnScore() {
        SdkPage page = SdkPage.newUser();
        // Splitting on the word gives one more piece than it occurs, so the answer must hold
        // exactly 2 leaderboards.
        assertEquals(2, page.call("GameLeaderboard", "getAllLeaderboards").split("GameLeaderboard").length - 1);
        assertTrue(page.call("GameLeaderboard", "getLeaderboardForId", "\"1\"").contains("\"name\":\"High score\""));
        // Asking for ids 1 and 77 names the unknown 77 in the answer.
        assertTrue(page.call("GameLeaderboard", "getLeaderboardsForIds", "[\"1\",\"77\"]").contains("No such leaderboard: 77"));

        String carol = page.call("GameLeaderboard", "getScoreForLeaderboard", HIGH_SCORE, "{\"user_id\":\"1003\"}");
        assertTrue(carol, carol.contains("\"value\":950"));
        String mine = page.call("GameLeaderboard", "updateCurrentUserScoreForLeaderboard", HIGH_SCORE, "1000");
        // A score of 1000 ranks second.
        assertTrue(mine, mine.contains("\"value\":1000,\"rank\":2"));
        String all = page.call("GameLeaderboard", "getScoresForLeaderboard", HIGH_SCORE, "2", "2");
        // The scores read include the new 1000 before carol's 950 and no entry for alice.
        assertTrue(all, all.matches(".*\"value\":1000.*\"value\":950.*") && !all.contains("alice"));
        // The new user has no friends yet.
        assertEquals("[0, null, []]", page.call("GameLeaderboard", "getFriendsScoresForLeaderboard", HIGH_SCORE, "10", "1"));

        assertEquals("[0, null]", page.call("GameLeaderboard", "deleteCurrentUserScoreForLeaderboard", HIGH_SCORE));
        // The score is already gone, so the second delete fails with 404.
        assertTrue(page.call("GameLeaderboard", "deleteCurrentUserScoreForLeaderboard", HIGH_SCORE).startsWith("[1, {\"code\":404"));
    }
}
