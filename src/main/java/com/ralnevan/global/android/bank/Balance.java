package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's coin balance on the bank server: GET bank/balance answers
 * {"balance": n, "currency_name": "...", "currency_code": "..."}. Every balance fetched is also
 * given to the registered listeners (e.g. visible balance buttons), so a refresh after a credit
 * updates them.
 */
public final class Balance {
	private static final String TAG = "Balance";

	public interface BalanceCallback {
		void onSuccess(int balance, String currencyName, String currencyCode);

		void onError(Error error);
	}

	private static final CopyOnWriteArrayList<BalanceCallback> listeners = new CopyOnWriteArrayList<BalanceCallback>();

	private Balance() {
	}

	/**
	 * The listener gets every balance fetched from now on, until removed.
	 */
	public static void addListener(BalanceCallback listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeListener(BalanceCallback listener) {
		listeners.remove(listener);
	}

	public static void requestBalance(final BalanceCallback callback) {
		getBalance(null, callback);
	}

	/**
	 * Fetches the balance; the callback gets exactly one answer. The analytics manager, if any,
	 * names the bank visit in the log.
	 */
	public static void getBalance(final IBankAnalyticsManager analytics, final BalanceCallback callback) {
		Logger.debug(TAG, "getBalance" + (analytics != null ? " storVisitId=" + analytics.getStorVisitId() : ""));
		BankHttpResponseHandler.send(BankHttpResponseHandler.createRequest("GET", "bank/balance"), new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				final int balance;
				final String currencyName;
				final String currencyCode;
				try {
					balance = jsonResponse.getInt("balance");
					currencyName = jsonResponse.optString("currency_name", "");
					currencyCode = jsonResponse.optString("currency_code", "");
				}
				catch (final JSONException e) {
					Logger.error(TAG, "getBalance: unexpected answer " + jsonResponse);
					callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				callback.onSuccess(balance, currencyName, currencyCode);
				for (BalanceCallback listener : listeners) {
					if (listener != callback) {
						listener.onSuccess(balance, currencyName, currencyCode);
					}
				}
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				Logger.info(TAG, "getBalance error", error);
				callback.onError(error);
			}
		});
	}

	/**
	 * Fetches the balance again, e.g. after coins were credited, and gives it to the listeners.
	 */
	public static void refresh(final IBankAnalyticsManager analytics) {
		getBalance(analytics, new BalanceCallback() {
			@Override
			public void onSuccess(int balance, String currencyName, String currencyCode) {
				Logger.debug(TAG, "refresh: balance " + balance);
			}

			@Override
			public void onError(Error error) {
				Logger.info(TAG, "refresh failed", error);
			}
		});
	}
}
