/*
 * Drives a debit transaction that has already been started, identified by the transaction ID given
 * at construction. fetchBalanceAndTransact records that ID as the TransactionLock owner, requests
 * the user's balance and then fetches the transaction, handing both to the listener.
 * authorizeTransaction then authorizes it and reports the outcome to analytics. The inherited
 * itemId is filled in only by the fetch step, so calling fetchBalanceAndTransact first lets the
 * authorize reports carry the item.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

/***
 * Handles the continueTransaction functionality.
 */
public final class DebitContinueTransaction
		extends BaseTransaction {

	/***
	 * Receives the transaction and balance
	 */
	public interface ContinueTransactionListener {
		void onSuccess(Transaction t, int balance);

		void onError(Error e);
	}

	/***
	 * Receives the authorization result
	 */
	public interface ContinueTransactionCallback {
		void onSuccess(Transaction transaction);

		void onError(Error e);
	}

	private String transactionId;

	private BillingItem billingItem;

	// Constructor
	public DebitContinueTransaction(String transactionId, IBankAnalyticsManager analytics) {
		super();
		this.transactionId = transactionId;
		this.analytics = analytics;
	}

	/**
	 * The calls are nested: the transaction is fetched only after the balance request succeeds, so
	 * a success carries both the fetched transaction and the balance from the first call.
	 */
	protected void fetchBalanceAndTransact(final ContinueTransactionListener listener) {
		// Mark this transaction as the lock owner
		TransactionLock.setOwner(transactionId);

		Logger.debug("DebitContinueTransaction", "continueTransaction - get balance");

		Balance.requestBalance(new Balance.BalanceCallback() {
			@Override
			public void onSuccess(final int balance, String currencyName, String currencyCode) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - balance success");

				Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
					@Override
					public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
						// A failed fetch goes straight to the listener; unlike the balance failure
						// below, nothing is sent to analytics on this path.
						if (status == SimpleAPIStatus.error) {
							Logger.info("DebitContinueTransaction", "continueTransaction - transaction error", error);
							listener.onError(error);
						}
						else {
							// Set billing item for analytics
							if (transaction.getItems().size() > 0) {
								billingItem = transaction.getItems().get(0);
								// we are currently only supporting one item per transaction
								itemId = billingItem.getItem().getId();
							}
							listener.onSuccess(transaction, balance);
						}
					}
				});
			}

			@Override
			public void onError(final Error error) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - balance error");
				// The balance error's message is appended to the fixed text of the failure report
				// before the listener sees the error.
				analytics.reportContinueTransactionFail(
						transactionId, itemId, "Failed to get balance" + error.getMessage());
				listener.onError(error);
			}
		});
	}

	protected void authorizeTransaction(final ContinueTransactionCallback callback) {
		authorize(transactionId, new Debit.OnProcessTransactionComplete() {

			@Override
			public void onError(Error error) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - authorize error");
				analytics.reportContinueTransactionFail(
						transactionId, itemId, "Failed to authorize when user confirmed. "
								+ error.getMessage());
				// A failed authorization cancels the transaction through BaseTransaction before
				// the callback receives the error.
				BaseTransaction.cancelTransaction(transactionId);
				callback.onError(error);
			}

			@Override
			public void onSuccess(Transaction transaction) {
				Logger.debug("DebitContinueTransaction", "continueTransaction - authorize success");
				analytics.reportContinueTransactionOk(transactionId, itemId);
				callback.onSuccess(transaction);
			}
		});
	}
}
