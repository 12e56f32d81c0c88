/*
 * Puts two unfinished debit transactions and an expired game session into the server state, then
 * tries a card-slot purchase. The purchase meets a session error, and the test follows the
 * Re-Login path. The checks show that the new session loads the room page, cancels both pending
 * transactions and leaves the user's balance at 100 coins. The balance is lowered by 10 beforehand
 * to match the transaction that was marked authorized.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

/** A purchase on an ended game session offers Re-Login; a new session cancels the pending transactions. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSessionTest {
    @Test
    public void reLoginAfterSessionErrorCancelsPendingTransactions() throws Exception {
        GameUser u = new GameUser();
        // The changes are made while holding u.state's monitor, so any code that also locks on it
        // sees them all at once.
        synchronized (u.state) {
            u.state.newDebitTransaction(u.user(), u.state.item("2"), 1, "left behind");
            // One pending transaction stays in its first state, and the other is set to
            // authorized, as if it had been paid but never closed.
            u.state.newDebitTransaction(u.user(), u.state.item("1"), 1, "paid, never closed").state = "authorized";
            // These 10 coins are the charge of the authorized transaction; the final balance of
            // 100 shows that cancelling it gave them back.
            u.user().balance -= 10;
            for (State.GameSession session : u.state.gameSessions.values()) {
                // Moving each session's creation back by one full session lifetime makes every
                // current session count as ended.
                session.created -= u.state.gameSessionMillis;
            }
        }
        String screen = u.step(PurchaseTest.CARD_SLOT + "1");
        assertTrue(screen, screen.contains("Session Error\nYour game session has ended. Please log in again."));
        screen = u.step("tap:Re-Login");
        assertTrue(screen, screen.contains("page: " + GameUser.GAME + "_gcard_my_room?session_id="));
        // Re-Login cancels both left-over transactions, not only the one still in its first state.
        assertEquals("[canceled, canceled]", PurchaseTest.states(u));
        assertEquals(100, u.user().balance);
    }
}
