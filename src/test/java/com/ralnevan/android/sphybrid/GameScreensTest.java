package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK screens the game opens. /show_bank_ui opens the bank and the balance button follows it
 * when it closes. The header's community button, /open_friend_picker and the debug view's
 * Bank UI open theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
    @Test
    public void theBankCommunityAndFriendPickerOpenFromTheGame() {
        GameUser u = new GameUser();
        assertTrue(u.step("tap:@27,27").contains("activity: USUserProfileTabActivity\n[games]"));
        u.step("back");
        u.state.befriend(u.user().id, "1002");
        String screen = u.step("link:sphybrid:///open_friend_picker");
        assertTrue(screen, screen.contains("Choose up to 10 friends\n10 left\nbob\n"));
        u.step("back");
        u.step("link:sphybrid:///show_balance_button");
        screen = u.step("link:sphybrid:///show_bank_ui");
        assertTrue(screen, screen.contains("activity: USBankActivity\nBuy coins\n100\n"));
        // The store stand-in never pays, so the coins bought while the bank shows are credited on the server.
        credit(u, 60);
        screen = u.step("back");
        assertTrue(screen, screen.contains("activity: WebGameFrameworkActivity") && screen.contains("\n160\n"));

        u.step("tap:Dbg");
        assertTrue(u.step("tap:Bank UI").contains("activity: USBankActivity"));
    }

    private static void credit(GameUser u, int coins) {
        synchronized (u.state) {
            u.user().balance += coins;
        }
    }
}
