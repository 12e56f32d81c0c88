// Part of the stand-in server (see StandInServer): the bank screen's coin packs on https, under
// /1/<appKey>/ (the balance it shows is BankDebit's). The coins of a pack come only through the
// store's billing, whose stand-in never pays.
package standin.server;

import org.json.JSONObject;

final class BankScreen {

    private final State state;

    BankScreen(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.add("GET", "/1/{app}/bank/credit_items", r -> {
            r.user();
            if (!"Android".equals(r.param("os"))) {
                return Answer.error(400, "Coin packs are sold for Android only.");
            }
            return Answer.json(new JSONObject().put("items", state.coinPacks));
        });
    }
}
