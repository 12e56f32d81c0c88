/*
 * Checks that the balance button opened from a page link shows the bank's balance and follows a
 * purchase. A purchase through the card slot and its Purchase tap changes the label from 100 to
 * 50. Hiding the button leaves its label not shown. balanceLabel searches the game view's frame
 * for the first BalanceButton child and reads its second child as the label, failing with an
 * AssertionError if there is none.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevan.global.android.bank.ui.BalanceButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** /show_balance_button and /hide_balance_button; the button follows the bank's balance. */
@RunWith(RobolectricTestRunner.class)
public class BalanceButtonTest {
    @Test
    public void theButtonShowsTheBankBalanceAndFollowsAPurchase() {
        GameUser u = new GameUser();
        assertTrue(u.step("link:sphybrid:///show_balance_button").contains("\n100\n"));
        u.step(PurchaseTest.CARD_SLOT + "1");
        u.step("tap:Purchase");
        // The result page hides the button; its label has followed the purchase.
        assertEquals("50", balanceLabel(u).getText().toString());
        assertTrue(u.step("link:sphybrid:///show_balance_button").contains("\n50\n"));
        u.step("link:sphybrid:///hide_balance_button");
        assertFalse(balanceLabel(u).isShown());
    }

    private static TextView balanceLabel(GameUser u) {
        ViewGroup frame = ((WebGameFrameworkActivity) u.device.front()).getGameViewController().getFrameView();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BalanceButton) {
                // Index 1 is the label; the button's other children are not read.
                return (TextView) ((ViewGroup) frame.getChildAt(i)).getChildAt(1);
            }
        }
        throw new AssertionError("no balance button");
    }
}
