/*
 * Drives the bank through a page logged in as alice. Each answer is the string "[status, error,
 * value]", with 0 for success and 1 for error. call answers at once. open starts a call that shows
 * a screen, device.step taps on it, and answer collects the reply. Balances are read from, and
 * once changed in, the server's State to check what each step cost.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.bank.DebitTransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import standin.server.State;

/** A page reads an item, buys it with coins, and opens, closes and cancels its transactions. */
@RunWith(RobolectricTestRunner.class)
public class BankPageTest {
    /**
     * An item with id 1 and price 10; the quantity passed with it sets the total.
     */
    private static final String POTION = "{\"itemId\":\"1\",\"name\":\"Stamina potion\",\"price\":10}";

    @Test
    public void thePageBuysAnItemAndRunsItsTransaction() {
        SdkPage page = SdkPage.as("alice", "alice-pass");
        assertTrue(page.call("BankInventory", "getItemForId", "\"1\"").startsWith("[0, null, {\"id\":\"1\",\"name\":\"Stamina potion\",\"price\":10"));
        assertTrue(page.call("BankInventory", "getItemForId", "\"nope\"").startsWith("[1, {\"code\":"));

        // 2 potions at 10 coins each is 20 coins, against alice's 500.
        String buy = page.open("BankDebit", "createTransactionForItem", POTION, "2", "\"two potions\"");
        assertTrue(page.screen, page.device.front() instanceof DebitTransactionActivity
            && page.screen.contains("Buy 2 Stamina potion for 20 coins? Your balance is 500 coins."));
        page.screen = page.device.step("tap:Purchase");
        String bought = page.answer(buy);
        assertTrue(bought, bought.matches("\\[0, null, \\{\"id\":\"\\w+\",\"state\":\"authorized\",\"comment\":\"two potions\".*"));
        // 500 − 20 = 480 after the authorized purchase.
        assertEquals(480, StandInServer.start().state().userByName("alice").balance);

        // Strips "[0, null, " and the closing "]" to get the transaction's JSON, which is passed
        // to later calls.
        String transaction = bought.substring("[0, null, ".length(), bought.length() - 1);
        assertEquals("[0, null]", page.call("BankDebit", "openTransaction", transaction));
        assertEquals("[0, null]", page.call("BankDebit", "closeTransaction", transaction));
        // Pulls the id out of the transaction JSON's leading "id" field.
        String id = transaction.replaceAll("\\{\"id\":\"(\\w+)\".*", "$1");
        String got = page.call("BankDebit", "getTransaction", SdkPage.q(id));
        assertTrue(got, got.contains("\"state\":\"closed\""));
        // A closed transaction can no longer be canceled, and none is known by another id.
        String cancel = page.call("BankDebit", "cancelTransaction", transaction);
        // Status 1 with an error object.
        assertTrue(cancel, cancel.startsWith("[1, {"));
        assertTrue(page.call("BankDebit", "getTransaction", "\"nope\"").startsWith("[1, {"));

        // Too few coins: the user is asked to get more; back from the bank, the price and balance are asked
        // again for the same transaction; "Later" leaves the purchase (error, no error, nothing).
        State state = StandInServer.start().state();
        // Counted now, to show that returning from the bank makes no second transaction.
        int transactions = state.debitTransactions.size();
        // Item 2 at 50 coins times 10 is 500 coins, more than alice's 480.
        String tooDear = page.open("BankDebit", "createTransactionForItem", "{\"itemId\":\"2\",\"price\":50}", "10", "\"\"");
        assertTrue(page.screen, page.screen.contains("This costs 500 coins and your balance is 480 coins. Get more coins?"));
        // Get coins opens USBankActivity.
        assertTrue(page.device.step("tap:Get coins").contains("activity: USBankActivity"));
        // 490 is still short of 500, so the price question is asked again after back.
        synchronized (state) {
            state.userByName("alice").balance = 490;
        }
        page.screen = page.device.step("back");
        assertTrue(page.screen, page.screen.contains("This costs 500 coins and your balance is 490 coins."));
        // The same transaction is reused: only one was added.
        assertEquals(transactions + 1, state.debitTransactions.size());
        page.screen = page.device.step("tap:Later");
        // Later gives status error with neither an error object nor a transaction.
        assertEquals("[1, null, null]", page.answer(tooDear));
        // Neither the failed purchase nor Later took any coins.
        assertEquals(490, state.userByName("alice").balance);
    }
}
