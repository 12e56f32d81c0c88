package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back key asks to quit on the top page; elsewhere it closes a movie or goes back. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    @Test
    public void backQuitsOnTheTopPageClosesAMovieOrGoesBack() throws Exception {
        GameUser u = new GameUser();
        assertTrue(u.step("back").contains("Goodbye\nWould you like to quit?"));
        u.step("tap:No");
        u.step("link:" + GameUser.GAME + "_gcard_itemshops");
        u.step("link:" + GameUser.GAME + "_gcard_gachas");
        assertTrue(u.step("back").contains("page: " + GameUser.GAME + "_gcard_itemshops "));

        // A movie shown over a page: back closes it and leaves the page it was started from.
        u.step("link:" + GameUser.GAME + "_gcard_gachas");
        u.step("link:sphybrid:///movie?file=level_up.mp4");
        String screen = u.step("back");
        assertFalse(screen, screen.contains("video surface"));
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_my_room "));

        assertTrue(u.step("back").contains("Would you like to quit?"));
        assertTrue(u.step("tap:Yes").contains("the app has closed"));
    }
}
