package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** /movie, /rating and the d2:/// flags, from links and from page titles. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Test
    public void moviesMusicAndPageFlags() throws Exception {
        GameUser u = new GameUser();
        u.step("link:" + GameUser.GAME + "_gcard_media");
        assertEquals("02_battle_loop.ogg looping STARTED", u.music());

        // A movie stops the music; a next page waiting opens at once; the music comes back after it.
        u.step("link:d2:///?next_url=_gcard_cards");
        String screen = u.step("link:d2:///?mov=level_up.mp4");
        assertTrue(screen, screen.contains("video surface") && screen.contains("page: " + GameUser.GAME + "_gcard_cards "));
        assertEquals("02_battle_loop.ogg looping IDLE", u.music());
        assertFalse(u.waitForMovie().contains("video surface"));
        assertEquals("02_battle_loop.ogg looping STARTED", u.music());

        assertTrue(u.step("link:sphybrid:///movie?file=level_up.mp4").contains("video surface"));
        assertFalse(u.waitForMovie().contains("video surface"));
        assertFalse(u.step("link:sphybrid:///movie?file=none.mp4").contains("video surface"));

        // A page's title plays a movie, then opens the page it names.
        assertTrue(u.step("link:" + GameUser.GAME + "_gcard_inline_mov").contains("video surface"));
        screen = u.waitForMovie();
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_my_room "));
        assertEquals("01_mypage_loop.ogg looping STARTED", u.music());
        u.step("link:d2:///?bgm=02_battle_loop.ogg&loop=0");
        assertTrue(u.music(), u.music().matches("02_battle_loop.ogg (STARTED|PLAYBACK_COMPLETED)"));

        screen = u.step("link:sphybrid:///rating");
        assertTrue(screen, screen.contains("Rate this game\nEnjoying the game? Please take a moment to rate it."));
        screen = u.step("tap:Rate now");
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_info_list "));

        assertFalse(u.step("link:d2:///?no_footer").contains("[@27,27]"));
        assertTrue(u.game().getGameViewController().getWebView().canGoBack());
        u.step("link:d2:///?clear_cache");
        assertFalse(u.game().getGameViewController().getWebView().canGoBack());

        // The game asks for a newer app: the force-update page, from a link and from a title.
        synchronized (u.state) {
            u.state.minApkVersion = 2;
        }
        assertTrue(u.step("link:d2:///?apk=2").contains("_gcard_show_force_update \"Update needed"));
        assertTrue(u.step("link:" + GameUser.GAME + "_gcard_my_room").contains("_gcard_show_force_update \"Update needed"));
    }
}
