/*
 * Logs bob in on a Device and buys an item through Debit.createTransactionForItem. Before the
 * Purchase tap it lowers his balance in the server's shared State, so the bank refuses the
 * authorization. It then runs Debit.continueTransaction on that cancelled transaction and on an
 * authorized one made directly in State. Every callback appends one string to answers, so the
 * final list records each outcome in call order. Each change to State is made under its lock.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.start.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import standin.server.State;

/** The debit screen's create and continue flows, through Debit's public calls, on the stand-in bank. */
@RunWith(RobolectricTestRunner.class)
public class DebitFlowTest {
    /**
     * Each callback appends "status error ..." here, and the list is asserted whole, so the order
     * of the calls decides the expected text.
     */
    private final List<String> answers = new ArrayList<String>();
    /**
     * The State behind StandInServer.start(). The test reads and changes its users and
     * transactions directly to steer the bank's answers.
     */
    private final State state = StandInServer.start().state();

    @Test
    public void refusalsAndTransactionStatesDecideTheOutcome() throws Exception {
        Device device = LoginSteps.loginPage();
        device.step(LoginSteps.call("loginWithUsernameAndPassword", "bob", "bob-pass"));
        device.step(LoginSteps.LOGGED_IN);
        // bob's record is kept under his user id "1002". Changing its balance changes what the
        // bank sees.
        State.User bob = state.users.get("1002");

        // The bank refuses an authorization that the balance no longer covers: a cancel, and the
        // transaction is cancelled.
        ItemData potion = new ItemData();
        potion.setId("1");
        potion.setName("Stamina potion");
        potion.setPrice(10);
        // A quantity of 1 at price 10 is why the screen below offers it for 10 coins against a
        // balance of 20.
        Debit.createTransactionForItem(device.front(), potion, 1, "test", new Debit.ICreateTransactionForItemCallback() {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                answers.add(status + " " + error + " " + transaction);
            }
        });
        // Lets the debit screen open before its text is printed.
        device.settle();
        assertTrue(device.print("create").contains("Buy Stamina potion for 10 coins? Your balance is 20 coins."));
        // Lowering the balance to 5, under 10, after the offer is shown makes the authorization
        // fail when Purchase is tapped.
        synchronized (state) {
            bob.balance = 5;
        }
        device.step("tap:Purchase");
        assertEquals("[error null null]", answers.toString());
        // The transaction the tap created, read back from State to check that the refusal
        // cancelled it.
        State.DebitTransaction created = last();
        assertEquals("canceled", created.state);

        // Continuing: a cancelled transaction is an error without asking the user; an authorized
        // one succeeds at once.
        State.DebitTransaction authorized;
        // Made in State with an empty comment and marked authorized directly, without a screen or
        // a debit.
        synchronized (state) {
            authorized = state.newDebitTransaction(bob, state.item("1"), 1, "");
            authorized.state = "authorized";
        }
        for (State.DebitTransaction t : new State.DebitTransaction[] { created, authorized }) {
            // Only the id is put in the JSON, so continueTransaction has to learn the state from
            // the server.
            Debit.continueTransaction(device.front(), Transaction.createFromJson(new JSONObject().put("id", t.id)),
                new Debit.IContinueTransactionCallback() {
                    public void onComplete(SimpleAPIStatus status, Error error) {
                        answers.add(status + " " + (error == null ? null : error.getCode()));
                    }
                });
            device.settle();
            // Neither continue asks the user: no Purchase button appears.
            assertFalse(device.print("continue").contains("Purchase"));
        }
        // The refusal, then code 10004 for the cancelled transaction, then success for the
        // authorized one.
        assertEquals("[error null null, error 10004, success null]", answers.toString());
        assertEquals("canceled", created.state);
        // Continuing the authorized transaction leaves bob at the 5 coins set before the tap.
        assertEquals(5, bob.balance);
    }

    /**
     * Returns the final value the map iterates, or null when there are none. The test takes that
     * value to be the newest transaction.
     */
    private State.DebitTransaction last() {
        synchronized (state) {
            State.DebitTransaction last = null;
            for (State.DebitTransaction t : state.debitTransactions.values()) {
                last = t;
            }
            return last;
        }
    }
}
