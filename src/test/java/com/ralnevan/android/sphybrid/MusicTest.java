package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's music after a page, stopped while the game is covered, back after; silent when set off. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @Test
    public void musicFollowsPagesPausesAndTheSetting() {
        GameUser u = new GameUser();
        assertEquals("01_mypage_loop.ogg looping STARTED", u.music());
        // The debit screen covers the game (pause) until the purchase is cancelled (resume).
        u.step(PurchaseTest.CARD_SLOT + "1");
        assertEquals("01_mypage_loop.ogg looping IDLE", u.music());
        u.step("tap:Cancel");
        assertEquals("01_mypage_loop.ogg looping STARTED", u.music());
        u.step("tap:OK");

        // Music off in the settings (menu toggle, settings button, close): pages and resumes stay silent.
        for (String step : new String[] { "tap:@286,438", "tap:@61,174", "tap:Music off", "tap:@289,83" }) {
            u.step(step);
        }
        u.step("link:" + GameUser.GAME + "_gcard_media");
        assertEquals("02_battle_loop.ogg looping IDLE", u.music());
        u.step(PurchaseTest.CARD_SLOT + "1");
        u.step("tap:Cancel");
        assertEquals("02_battle_loop.ogg looping IDLE", u.music());
    }
}
