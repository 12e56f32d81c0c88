/*
 * Drives the game pages through one GameUser: it buys a card slot and a card draw, then cancels a
 * purchase at the confirmation and lets one fail for lack of coins. Last, the game server refuses
 * a draw. After each stage the test checks the user's items and balance, plus the states of the
 * bank transactions in the order states() lists them. The balance carries over from stage to
 * stage, so the stages rely on their order.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** /purchase_item and /purchase_gacha from the game's pages, on the stand-in game server and bank. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * A card-slot purchase link that lacks only its quantity; callers append it, as in CARD_SLOT +
     * "1".
     */
    static final String CARD_SLOT = "link:sphybrid:///purchase_item?item_id=2&mekuru=0&mission_id=0&lucky_id=0&qty=";

    @Test
    public void itemsAndDrawsAreBoughtGrantedCancelledOrRefused() {
        GameUser u = new GameUser();
        u.step("link:" + GameUser.GAME + "_gcard_itemshops");
        String screen = u.step(CARD_SLOT + "1");
        assertTrue(screen, screen.contains("Buy Card slot for 50 coins? Your balance is 100 coins."));
        screen = u.step("tap:Purchase");
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_itemshop_result?mekuru=0&mission_id=0&lucky_id=0"));

        screen = u.step("link:" + GameUser.GAME + "_gcard_gachas");
        // Takes the first purchase_gacha link from the screen text, stopping before a comma or ']'
        // so only the URL is kept; the same match is reused at the end.
        Matcher draw = Pattern.compile("sphybrid:///purchase_gacha\\?[^,\\]]*").matcher(screen);
        assertTrue(screen, draw.find());
        assertTrue(u.step("link:" + draw.group()).contains("Buy Rare card draw for 30 coins? Your balance is 50 coins."));
        screen = u.step("tap:Purchase");
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_itemshop_result \"Thank you\""));
        assertEquals("{2=1, 101=1}", u.user().items.toString());
        // 100 coins, minus 50 for the slot and 30 for the draw, leaves 20.
        assertEquals(20, u.user().balance);
        // There is one bank transaction per purchase, and each is closed once its item is granted.
        assertEquals("[closed, closed]", states(u));

        // A cancel at the confirmation, and too few coins: the bank's transaction is cancelled.
        u.step("link:sphybrid:///purchase_item?item_id=1&qty=1");
        assertTrue(u.step("tap:Cancel").contains("Your purchase has been cancelled."));
        u.step("tap:OK");
        screen = u.step(CARD_SLOT + "1");
        assertTrue(screen, screen.contains("Need more coins\nThis costs 50 coins and your balance is 20 coins. Get more coins?"));
        assertTrue(u.step("tap:Later").contains("Your purchase has been cancelled."));
        u.step("tap:OK");
        // The cancel and the refused card slot each leave a canceled transaction, and neither
        // takes coins.
        assertEquals("[closed, closed, canceled, canceled]", states(u));
        assertEquals(20, u.user().balance);

        // The game server refuses a draw that the balance cannot pay.
        assertTrue(u.step("link:" + draw.group()).contains("Sorry, you don't have enough MobaCoins."));
        // The draw refused by the game server created no fifth transaction.
        assertEquals(4, u.transactions().size());
    }

    /**
     * Joins the state of each transaction of the user, in the order transactions() gives them,
     * into text like "[closed, canceled]"; with no transactions the result is "[]".
     */
    static String states(GameUser u) {
        StringBuilder states = new StringBuilder();
        for (standin.server.State.DebitTransaction t : u.transactions()) {
            states.append(states.length() == 0 ? "" : ", ").append(t.state);
        }
        return "[" + states + "]";
    }
}
