package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.util.FormParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credits the user's coins for a store purchase: POST bank/credit/transactions with the store's
 * product id and the receipt ({"data": signed data, "signature": signature}). The bank checks the
 * receipt and answers {"transaction": {"id": ...}}, or an error whose "error_msg" names the reason
 * (e.g. "bank.errors.invalid_payment").
 */
public final class CreditTransactionClient {
	private static final String TAG = "CreditTransactionClient";

	public interface CreateTransactionCallback {
		void onSuccess(String txnId);

		/**
		 * The request failed without an answer from the bank, or with an answer it cannot read.
		 */
		void onError(Error error);

		/**
		 * The bank refused the credit; the answer carries "error_msg".
		 */
		void onFailure(JSONObject error);
	}

	private CreditTransactionClient() {
	}

	/**
	 * @param comment free text stored with the transaction ("" for none)
	 */
	public static void createTransaction(final String comment, final String productId, final String receipt, final IBankAnalyticsManager analytics,
			final CreateTransactionCallback callback) {
		Logger.debug(TAG, "createTransaction " + productId + " storVisitId=" + analytics.getStorVisitId());
		final HttpRequest req = BankHttpResponseHandler.createRequest("POST", "bank/credit/transactions");
		final FormParams params = new FormParams();
		params.put("comment", comment == null ? "" : comment);
		params.put("product_id", productId);
		params.put("receipt", receipt);
		req.setBody(params);
		BankHttpResponseHandler.send(req, new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				final String txnId;
				try {
					txnId = jsonResponse.getJSONObject("transaction").getString("id");
				}
				catch (final JSONException e) {
					Logger.error(TAG, "createTransaction: unexpected answer " + jsonResponse);
					if (jsonResponse.has("error_msg")) {
						callback.onFailure(jsonResponse);
					}
					else {
						callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					}
					return;
				}
				callback.onSuccess(txnId);
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				Logger.info(TAG, "createTransaction error", error);
				if (errorResponse != null && errorResponse.has("error_msg")) {
					callback.onFailure(errorResponse);
				}
				else {
					callback.onError(error);
				}
			}
		});
	}
}
