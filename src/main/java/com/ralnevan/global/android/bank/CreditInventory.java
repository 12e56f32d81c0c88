/*
 * Fetches the coin packs on sale with one GET to the bank server and turns each entry of the
 * answer's "items" array into a BankCreditItem read in its full form. A well-formed answer reports
 * the store as shown to analytics and then passes the whole list to the callback. A malformed
 * answer or a server error goes to the callback's onError, and nothing is reported as shown.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coin packs on sale for Android, from the bank server: GET bank/credit_items?os=Android
 * answers {"items": [{"sku", "price", "value"}, ...]}, where sku is the store's product id.
 */
public class CreditInventory implements ICreditInventory {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "CreditInventory";

	public CreditInventory() {
	}

	@Override
	public void getItems(final IBankAnalyticsManager analytics, final ICreditPurchaseCoordinator.ItemsCallback callback) {
		BankHttpResponseHandler.send(BankHttpResponseHandler.createRequest("GET", "bank/credit_items?os=Android"), new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				final ArrayList<BankCreditItem> items = new ArrayList<BankCreditItem>();
				try {
					final JSONArray array = jsonResponse.getJSONArray("items");
					for (int i = 0; i < array.length(); i++) {
						items.add(new BankCreditItem(array.getJSONObject(i), false));
					}
				}
				catch (final JSONException e) {
					Logger.error(TAG, "getItems: unexpected answer " + jsonResponse);
					callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					// One bad entry fails the whole answer: the items parsed before it are
					// dropped, and this return keeps both onSuccess and the show report from
					// running.
					return;
				}
				analytics.reportIapShow();
				callback.onSuccess(items);
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				Logger.info(TAG, "getItems error", error);
				callback.onError(error);
			}
		});
	}
}
