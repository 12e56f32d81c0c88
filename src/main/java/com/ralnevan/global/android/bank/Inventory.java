/*
 * Fetches one catalogue item by SKU from the bank server and turns the JSON reply into an
 * ItemData. The listener form does the HTTP work: it builds a client, sets the base URL from the
 * bank server URL and app key, sends a GET and parses the reply's item object. The status-callback
 * overload only adapts that result into a status, error and item triple.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public final class Inventory {
	@PublicAPI
	public interface OnGetItemComplete {
		void onSuccess(ItemData data);

		void onError(Error error);
	}

	public static void getItem(String sku, final OnGetItemComplete onComplete) {
		ApiClient client;
		// For example, sku "gem" gives the path "bank/items/gem?os=Android".
		final String path = "bank/items/" + sku + "?os=Android";
		try {
			client = Ralnevan.__private.createDefaultNetworkRequest().createClient(2);
		}
		catch (final InvalidCredentialsConfigurationException ice) {
			// Bad credentials are not reported to the listener; they end the call with an
			// unchecked exception thrown to the caller before any request is sent.
			Logger.verbose("Inventory", "closeTrasaction exception:" + ice);
			ice.printStackTrace();
			// we cant recover from this
			throw new RuntimeException("Credentials are invalid");
		}
		client.setBaseUrl(UrlBuilder.emptyPathUrl(Ralnevan.__private.getBankServerUrl(), Ralnevan.getInstance().getAppKey()));
		final HttpRequest req = new HttpRequest();
		req.setMethod("GET");
		req.setPath(path);
		client.send(req, new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				Logger.verbose("RalnevanJsonHttpResponseHandler", "getDebitItem onSuccess " + jsonResponse.toString());

				try {
					// The item object and its sku, value and display_name fields are required: if
					// any is absent, getJSONObject, getString or getInt throws and the catch
					// reports SERVER_UNEXPECTED_RESPONSE instead. description and image_url fall
					// back to an empty string.
					final JSONObject obj = jsonResponse.getJSONObject("item");
					final ItemData data = new ItemData();
					data.setId(obj.getString("sku"));
					data.setPrice(obj.getInt("value"));
					data.setDescription(obj.optString("description"));
					data.setImageUrl(obj.optString("image_url"));
					data.setName(obj.getString("display_name"));
					onComplete.onSuccess(data);
				}
				catch (final JSONException e) {
					e.printStackTrace();
					onComplete.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
				}
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				Logger.verbose("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
				// Errors from the handler are passed on unchanged; the error body is not read.
				onComplete.onError(error);
			}
		});
	}

	@PublicAPI
	public interface IGetItemCallback {
		void onComplete(SimpleAPIStatus status, Error e, ItemData item);
	}

	public static void getItem(String sku, final IGetItemCallback onComplete) {
		getItem(sku, new OnGetItemComplete() {

			@Override
			public void onSuccess(ItemData data) {
				// Exactly one of error and item is non-null: success passes a null error and
				// failure passes a null item.
				onComplete.onComplete(SimpleAPIStatus.success, null, data);
			}

			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}

		});
	}
}
