// Part of the stand-in server (see StandInServer): the bank's credit of coins for a store purchase,
// on https (bank/credit/transactions: form product_id, comment and receipt, the JSON {data: the
// store's signed data {nonce, orders: [...]}, signature}). Each purchased order of that coin pack
// whose order id was not credited before adds the pack's coins to the user's balance. A product that
// is no coin pack is refused with "bank.errors.unknown_product"; a receipt with no such order, no
// signature or unreadable data with "bank.errors.invalid_payment".
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BankCredit {

    private final State state;

    BankCredit(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.add("POST", "/1/{app}/bank/credit/transactions", this::credit);
    }

    private Answer credit(Request r) throws JSONException {
        State.User user = r.user();
        String sku = r.param("product_id");
        JSONObject pack = null;
        for (int i = 0; i < state.coinPacks.length(); i++) {
            if (state.coinPacks.getJSONObject(i).getString("sku").equals(sku)) {
                pack = state.coinPacks.getJSONObject(i);
            }
        }
        if (pack == null) {
            return Answer.error(404, "bank.errors.unknown_product");
        }
        List<String> orderIds = new ArrayList<String>();
        try {
            JSONObject receipt = new JSONObject(String.valueOf(r.param("receipt")));
            JSONArray orders = new JSONObject(receipt.getString("data")).getJSONArray("orders");
            for (int i = 0; i < orders.length() && receipt.optString("signature").length() > 0; i++) {
                JSONObject order = orders.getJSONObject(i);
                String orderId = order.optString("orderId");
                if (sku.equals(order.optString("productId")) && order.optInt("purchaseState", -1) == 0
                    && orderId.length() > 0 && !state.creditedOrders.contains(orderId) && !orderIds.contains(orderId)) {
                    orderIds.add(orderId);
                }
            }
        } catch (JSONException e) {
            orderIds.clear();
        }
        if (orderIds.isEmpty()) {
            return Answer.error(400, "bank.errors.invalid_payment");
        }
        state.creditedOrders.addAll(orderIds);
        user.balance += pack.getInt("value") * orderIds.size();
        return Answer.json(new JSONObject().put("transaction", new JSONObject().put("id", State.newToken())));
    }
}
