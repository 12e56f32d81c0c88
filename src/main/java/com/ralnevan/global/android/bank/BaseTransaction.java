package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;

/**
 * Server steps shared by the debit flows: authorizing a transaction (the coins are taken) and
 * canceling it.
 */
public class BaseTransaction {
	private static final String TAG = "BaseTransaction";

	protected IBankAnalyticsManager analytics;

	/**
	 * The item of the transaction, for analytics; null until known.
	 */
	protected String itemId;

	/**
	 * Moves the transaction to "authorized" and reports the outcome. The coins are taken, so the
	 * balance is refreshed for its listeners (e.g. the balance button).
	 */
	protected void authorize(final String transactionId, final Debit.OnProcessTransactionComplete callback) {
		Debit.changeState(transactionId, Transaction.STATE_AUTHORIZED, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				analytics.reportAuthorizeTransactionOk(itemId, transactionId);
				Balance.refresh(analytics);
				callback.onSuccess(transaction);
			}

			@Override
			public void onError(Error error) {
				analytics.reportAuthorizeTransactionFail(itemId, transactionId, error.getMessage());
				callback.onError(error);
			}
		});
	}

	/**
	 * Cancels the transaction without waiting; the outcome is only logged and reported.
	 */
	static void cancelTransaction(final String transactionId) {
		Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				Logger.debug(TAG, "canceled transaction " + transactionId);
			}

			@Override
			public void onError(Error error) {
				Logger.info(TAG, "cancel of transaction " + transactionId + " failed", error);
			}
		});
	}
}
