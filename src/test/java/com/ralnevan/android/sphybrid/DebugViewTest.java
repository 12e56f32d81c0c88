package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sandbox debug view opened with Dbg, and the work of each of its buttons. */
@RunWith(RobolectricTestRunner.class)
public class DebugViewTest {
    @Test
    public void eachButtonDoesItsWork() {
        GameUser u = new GameUser();
        String screen = u.step("tap:Dbg");
        assertTrue(screen, screen.contains("versionCode:1, versionName:1.0"));
        assertTrue(u.step("tap:Forward").contains("toast: You cannot go forward"));
        u.step("type:urlEditText=" + GameUser.GAME + "_gcard_gachas");
        screen = u.step("tap:Go");
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_gachas ") && !screen.contains("[Close]"));

        // Reload fetches the page again: the gacha page hands out a new draw token.
        u.step("tap:Dbg");
        String reloaded = u.step("tap:Reload");
        assertNotEquals(token(screen), token(reloaded));
        u.step("tap:Dbg");
        assertTrue(u.step("tap:Back").contains("page: " + GameUser.GAME + "_gcard_my_room "));
        u.step("tap:Dbg");
        assertTrue(u.step("tap:Forward").contains("page: " + GameUser.GAME + "_gcard_gachas "));

        u.step("tap:Dbg");
        assertTrue(u.step("tap:C2DM Register").contains("C2DM registration answered"));
        assertTrue(u.step("tap:Menu").contains("[@257,335]"));
        assertFalse(u.step("tap:Close").contains("[Close]"));

        // The movie and the purchase only start here: MediaTest and PurchaseTest follow them on.
        u.step("tap:Dbg");
        assertTrue(u.step("tap:Movie").contains("video surface"));
        screen = u.step("tap:Purchase");
        assertTrue(screen, screen.contains("Buy Stamina potion for 10 coins? Your balance is 100 coins."));
    }

    private static String token(String screen) {
        Matcher token = Pattern.compile("token=(\\w+)").matcher(screen);
        assertTrue(screen, token.find());
        return token.group(1);
    }
}
