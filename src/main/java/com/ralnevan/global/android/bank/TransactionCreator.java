package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;

/**
 * The server side of the create flow: it creates the transaction for the billing item, fetches
 * the item's current price and the user's balance, then authorizes or cancels the transaction.
 */
public class TransactionCreator extends BaseTransaction {
	private static final String TAG = "TransactionCreator";

	/**
	 * The server's message when the balance does not cover an authorization.
	 */
	static final String INSUFFICIENT_BALANCE = "bank.errors.insufficient_balance";

	public interface PriceCallback {
		void onSuccess(ItemData itemData, int balance);

		void onError(Error e);
	}

	public interface BalanceCallback {
		void onSufficientBalance();

		void onInsufficientBalance();

		void onError(Error e);
	}

	public interface AuthCallback {
		void onSuccess(Transaction transaction);

		/**
		 * The server refused because the balance does not cover the price.
		 */
		void onCancel();

		void onError(Error e);
	}

	public interface CancelOrErrorCallback {
		void onCancelled();

		void onError(Error e);
	}

	private final Activity activity;

	private final BillingItem billingItem;

	private final String comment;

	private String transactionId;

	private ItemData itemData;

	private int balance;

	public TransactionCreator(Activity activity, BillingItem billingItem, String comment, IBankAnalyticsManager analytics) {
		super();
		this.activity = activity;
		this.billingItem = billingItem;
		this.comment = comment;
		this.analytics = analytics;
		this.itemId = billingItem.getItem().getId();
	}

	/**
	 * Creates the transaction, then fetches the item's price and the balance. After the
	 * need-more-coins detour the transaction created before is reused. When a fetch fails, the
	 * transaction is canceled.
	 */
	public void createTransaction(final PriceCallback callback) {
		Logger.debug(TAG, "createTransaction for " + itemId + " x" + billingItem.getQuantity() + " from " + activity);
		if (transactionId != null) {
			fetchPriceAndBalance(callback);
			return;
		}
		Debit.createTransaction(itemId, billingItem.getQuantity(), comment, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				transactionId = transaction.getId();
				analytics.reportCreateTransactionOk(itemId, transactionId);
				fetchPriceAndBalance(callback);
			}

			@Override
			public void onError(Error error) {
				analytics.reportCreateTransactionFail(itemId, "", error.getMessage());
				callback.onError(error);
			}
		});
	}

	private void fetchPriceAndBalance(final PriceCallback callback) {
		Inventory.getItem(itemId, new Inventory.OnGetItemComplete() {
			@Override
			public void onSuccess(final ItemData data) {
				Balance.requestBalance(new Balance.BalanceCallback() {
					@Override
					public void onSuccess(int bal, String currencyName, String currencyCode) {
						itemData = data;
						balance = bal;
						callback.onSuccess(data, bal);
					}

					@Override
					public void onError(Error error) {
						BaseTransaction.cancelTransaction(transactionId);
						callback.onError(error);
					}
				});
			}

			@Override
			public void onError(Error error) {
				BaseTransaction.cancelTransaction(transactionId);
				callback.onError(error);
			}
		});
	}

	/**
	 * Compares the balance with the total price (price times quantity) fetched by
	 * createTransaction.
	 */
	public void checkBalance(final BalanceCallback callback) {
		if (balance >= itemData.getPrice() * billingItem.getQuantity()) {
			callback.onSufficientBalance();
		}
		else {
			callback.onInsufficientBalance();
		}
	}

	/**
	 * Authorizes the created transaction. If the server refuses it, the transaction is canceled.
	 */
	public void authorizeTransaction(final AuthCallback callback) {
		authorize(transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				callback.onSuccess(transaction);
			}

			@Override
			public void onError(Error error) {
				BaseTransaction.cancelTransaction(transactionId);
				if (INSUFFICIENT_BALANCE.equalsIgnoreCase(error.getMessage())) {
					callback.onCancel();
				}
				else {
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * Cancels the created transaction: the user declined it.
	 */
	public void cancelTransaction(final CancelOrErrorCallback callback) {
		analytics.reportCreateTransactionCancel(itemId, transactionId);
		Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				callback.onCancelled();
			}

			@Override
			public void onError(Error error) {
				callback.onError(error);
			}
		});
	}
}
