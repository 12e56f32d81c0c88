// Part of the stand-in server (see StandInServer): the game server's purchases on http, backed by
// the bank's state (BankDebit). For a purchase of the item shop or a gacha draw it creates the
// bank's debit transaction at the item's price; on close it checks that the user authorized the
// transaction (the coins were taken), closes it and grants the item. A gacha draw is refused at
// once (120) when the balance cannot pay it, and its close must carry the token of the gacha page.
// Answers: {"success":true,"transactionId":...}, {"success":true} (a draw adds "next": the page to
// show), or {"success":false,"errorCode":n,"errorMessage":...}: 22001 no game session, 404 no
// such item or purchase, 400 bad quantity or spent gacha token, 120 not enough coins or coins not taken.
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

final class Purchases {

    private final State state;

    Purchases(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("GET", "/_api/_create_transaction", r -> create(r, false));
        http.add("GET", "/_api/_create_gacha_transaction", r -> create(r, true));
        http.add("GET", "/_api/_close_transaction", r -> close(r, false));
        http.add("GET", "/_api/_close_gacha_transaction", r -> close(r, true));
    }

    private Answer create(Request r, boolean gacha) throws JSONException {
        State.GameSession session = session(r);
        State.User user = state.users.get(session.userId);
        JSONObject item = state.item(r.param("item_id"));
        if (item == null || item.optBoolean("gacha") != gacha) {
            return Answer.gameError(404, "No such item.");
        }
        int quantity;
        try {
            quantity = Integer.parseInt(String.valueOf(r.param("qty")));
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        if (quantity < 1) {
            return Answer.gameError(400, "The quantity is not valid.");
        }
        if (gacha && user.balance < item.getInt("value") * quantity) {
            return Answer.gameError(120, "You do not have enough coins for this draw.");
        }
        State.DebitTransaction transaction = state.newDebitTransaction(user, item, quantity, gacha ? "gacha" : "item shop");
        return Answer.json(new JSONObject().put("success", true).put("transactionId", transaction.id));
    }

    private Answer close(Request r, boolean gacha) throws JSONException {
        State.GameSession session = session(r);
        State.DebitTransaction transaction = state.debitTransactions.get(r.param("transactionId"));
        if (transaction == null || !transaction.userId.equals(session.userId)) {
            return Answer.gameError(404, "No such purchase.");
        }
        if (gacha && (session.gachaToken == null || !session.gachaToken.equals(r.param("token")))) {
            return Answer.gameError(400, "This draw has expired. Please open the gacha again.");
        }
        if (!transaction.state.equals("authorized")) {
            return Answer.gameError(120, "The coins for this purchase were not taken.");
        }
        transaction.state = "closed";
        State.User user = state.users.get(session.userId);
        String sku = transaction.item.getString("sku");
        user.items.put(sku, (user.items.containsKey(sku) ? user.items.get(sku) : 0) + transaction.quantity);
        Answer answer = Answer.ok();
        if (gacha) {
            session.gachaToken = null;
            answer.put("next", "_gcard_itemshop_result");
        }
        return answer;
    }

    private static State.GameSession session(Request r) {
        State.GameSession session = r.gameSession();
        if (session == null) {
            throw new Refused(Answer.gameError(22001, "Your game session has ended. Please log in again."));
        }
        return session;
    }
}
