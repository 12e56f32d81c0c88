/*
 * Drives the game's footer, menu and settings overlay by tapping screen points. Each footer button
 * opens its page with the From=foot query. The toggle opens a menu whose first button opens the
 * settings overlay and whose other eight open pages and close the menu. The overlay's taps change
 * the music player at once and are read back from the app's preferences file.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The footer's buttons and menu toggle, the menu's nine buttons and the settings overlay, tapped
 * where they show on Robolectric's screen (320x470).
 */
@RunWith(RobolectricTestRunner.class)
public class GameControlsTest {
    /**
     * Tap points of the four footer buttons, in the same order as footerPages below.
     */
    private static final String[] FOOTER = { "@33,438", "@96,438", "@159,438", "@223,438" };
    private static final String TOGGLE = "@286,438";
    private static final String CLOSE = "@289,83";
    /**
     * A 3x3 grid read row by row: columns at x 61, 159 and 257, rows at y 174, 254 and 335.
     */
    private static final String[] MENU = { "@61,174", "@159,174", "@257,174", "@61,254", "@159,254", "@257,254",
        "@61,335", "@159,335", "@257,335" };

    @Test
    public void footerMenuAndSettingsDoTheirWork() {
        GameUser u = new GameUser();
        String[] footerPages = { "_gcard_my_room", "_gcard_my_mission", "_gcard_cards", "_gcard_gachas" };
        // Footer buttons are tapped from last to first; each tap must show its own page with the
        // From=foot query.
        for (int i = 3; i >= 0; i--) {
            String screen = u.step("tap:" + FOOTER[i]);
            assertTrue(screen, screen.contains("page: " + GameUser.GAME + footerPages[i] + "?From=foot "));
        }
        // The first toggle tap shows the toggle checked; the second closes the menu, so the last
        // menu button's point no longer shows.
        assertTrue(u.step("tap:" + TOGGLE).contains("[x] " + TOGGLE + "\n"));
        assertFalse(u.step("tap:" + TOGGLE).contains(MENU[8]));

        // Slot 0 is null because the first menu button opens the settings overlay, not a page.
        String[] menuPages = { null, "_gcard_info_list", "_gcard_help", "_gcard_fight", "_gcard_units", "_gcard_friend",
            "_gcard_itemshops", "_gcard_collection_top", "_gcard_bbs_list" };
        // The toggle is tapped before each menu button because opening a page closes the menu, as
        // the assertion that MENU[0] is gone checks.
        for (int i = 8; i >= 1; i--) {
            u.step("tap:" + TOGGLE);
            String screen = u.step("tap:" + MENU[i]);
            assertTrue(screen, screen.contains("page: " + GameUser.GAME + menuPages[i] + " "));
            assertFalse(screen, screen.contains(MENU[0]));
        }

        u.step("tap:" + TOGGLE);
        String screen = u.step("tap:" + MENU[0]);
        // The overlay starts with music and sound on and notifications not limited to the daytime.
        assertTrue(screen, screen.contains("[x] Music on\n[ ] Music off\nNotifications\n[ ] Notify in the daytime only\n[x] Sound on\n"));
        assertEquals("01_mypage_loop.ogg looping STARTED", u.music());
        u.step("tap:Music off");
        assertEquals("01_mypage_loop.ogg looping IDLE", u.music());
        u.step("tap:Notify in the daytime only");
        u.step("tap:Sound off");
        u.step("tap:Vibration off");
        // The four taps above are read back from this preferences file, using the keys as spelled,
        // including "settign_bgm".
        SharedPreferences settings = u.game().getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
        assertEquals("off daytime off off", settings.getString("settign_bgm", null) + " " + settings.getString("setting_pn", null)
            + " " + settings.getString("setting_pn_sound", null) + " " + settings.getString("setting_pn_vibration", null));
        u.step("tap:Music on");
        assertEquals("01_mypage_loop.ogg looping STARTED", u.music());
        assertEquals("on", settings.getString("settign_bgm", null));
        // Close hides the overlay, so its music setting no longer shows.
        assertFalse(u.step("tap:" + CLOSE).contains("Music on"));
    }
}
