// Part of the stand-in server (see StandInServer): the platform's bank on https, under /1/<appKey>/:
// the user's coin balance, the catalogue items, and the debit transactions in which the user
// spends coins on an item (create, read, list, change state).
//
// A transaction goes new -> authorized (the coins are taken) -> open -> closed; new, authorized and
// open ones can be canceled, which gives back coins already taken. A refusal answers an HTTP
// error status with {"success":false,"error":status,"error_msg":"bank.errors.<reason>"}.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BankDebit {

    private static final String TRANSACTIONS = "/1/{app}/bank/debit/transactions";

    private final State state;

    BankDebit(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.add("GET", "/1/{app}/bank/balance", r -> Answer.json(new JSONObject().put("balance", r.user().balance)));
        https.add("GET", "/1/{app}/bank/items/{sku}", r -> Answer.json(new JSONObject().put("item", item(r.pathParam("sku")))));
        https.add("POST", TRANSACTIONS, this::create);
        https.add("GET", TRANSACTIONS, r -> {
            JSONArray list = new JSONArray();
            for (State.DebitTransaction transaction : state.debitTransactions.values()) {
                if (transaction.userId.equals(r.user().id)) {
                    list.put(json(transaction));
                }
            }
            return Answer.json(new JSONObject().put("transactions", list));
        });
        https.add("GET", TRANSACTIONS + "/{id}", r -> transactionAnswer(transaction(r)));
        https.add("PUT", TRANSACTIONS + "/{id}", this::changeState);
    }

    private Answer create(Request r) throws JSONException {
        JSONObject item = item(r.param("item_id"));
        int quantity = parseQuantity(r.param("quantity"));
        return transactionAnswer(state.newDebitTransaction(r.user(), item, quantity, String.valueOf(r.param("comment"))));
    }

    private Answer changeState(Request r) throws JSONException {
        State.DebitTransaction transaction = transaction(r);
        State.User user = state.users.get(transaction.userId);
        String to = String.valueOf(r.param("state"));
        String from = transaction.state;
        if (to.equals("authorized") && from.equals("new")) {
            if (user.balance < transaction.total()) {
                throw refusal(400, "insufficient_balance");
            }
            user.balance -= transaction.total();
        } else if (to.equals("canceled") && (from.equals("new") || from.equals("authorized") || from.equals("open"))) {
            if (!from.equals("new")) {
                user.balance += transaction.total();
            }
        } else if (!(to.equals("open") && from.equals("authorized"))
            && !(to.equals("closed") && (from.equals("authorized") || from.equals("open")))) {
            throw refusal(400, "invalid_state");
        }
        transaction.state = to;
        return transactionAnswer(transaction);
    }

    /**
     * The user's transaction of the path's id.
     */
    private State.DebitTransaction transaction(Request r) {
        State.DebitTransaction transaction = state.debitTransactions.get(r.pathParam("id"));
        if (transaction == null || !transaction.userId.equals(r.user().id)) {
            throw refusal(404, "transaction_not_found");
        }
        return transaction;
    }

    private JSONObject item(String sku) throws JSONException {
        JSONObject item = state.item(sku);
        if (item == null) {
            throw refusal(404, "item_not_found");
        }
        return item;
    }

    private static int parseQuantity(String quantity) {
        try {
            int n = Integer.parseInt(String.valueOf(quantity));
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw refusal(400, "invalid_quantity");
    }

    private static Refused refusal(int status, String reason) {
        return new Refused(Answer.error(status, "bank.errors." + reason).status(status));
    }

    private static Answer transactionAnswer(State.DebitTransaction transaction) throws JSONException {
        return Answer.json(new JSONObject().put("transaction", json(transaction)));
    }

    /**
     * {"id", "state", "comment", "items": [{"item": {sku, value, display_name, ...}, "quantity"}]}
     */
    static JSONObject json(State.DebitTransaction transaction) throws JSONException {
        JSONArray items = new JSONArray().put(new JSONObject().put("item", transaction.item).put("quantity", transaction.quantity));
        return new JSONObject().put("id", transaction.id).put("state", transaction.state)
            .put("comment", transaction.comment).put("items", items);
    }
}
