package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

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
		final ApiClient client;
		try {
			client = BankHttpResponseHandler.createBankClient();
		}
		catch (final InvalidCredentialsConfigurationException e) {
			Logger.info(TAG, "no bank credentials", e);
			callback.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
			return;
		}
		final HttpRequest req = BankHttpResponseHandler.createRequest("GET", "bank/credit_items?os=Android");
		client.send(req, new BankHttpResponseHandler(client, req) {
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
