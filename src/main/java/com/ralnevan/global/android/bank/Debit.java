/*
 * Wraps the bank server's debit calls for the game in two kinds of flow. The dialog flows take
 * TransactionLock, start DebitTransactionActivity and wait for one local broadcast that carries
 * the result. The direct calls build a request and read the single transaction in the answer. Each
 * public callback style is adapted onto OnProcessTransactionComplete or
 * OnProcessTransactionWithDialogComplete, so the server answers are parsed in
 * sendTransactionRequest and the broadcasts in startTransactionActivity. Every state change goes
 * through changeState, and open, close and cancel report their outcome to one lazily created
 * analytics manager shared by all calls.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank2.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.util.FormParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spending coins: debit transactions on the bank server. A transaction is created (state "new"),
 * authorized by the user (the coins are taken), then opened and closed by the game, or canceled.
 * createTransactionForItem and continueTransaction ask the user in {@link DebitTransactionActivity};
 * the other calls go straight to the server:
 * <ul>
 * <li>POST bank/debit/transactions (item_id, quantity, comment) creates one,</li>
 * <li>GET bank/debit/transactions/&lt;id&gt; reads one,</li>
 * <li>PUT bank/debit/transactions/&lt;id&gt; (state) changes its state,</li>
 * <li>GET bank/debit/transactions lists the user's transactions.</li>
 * </ul>
 * Each answers {"transaction": {...}} (the list {"transactions": [...]}) in the form of
 * {@link Transaction#toJsonObject()}.
 */
@PublicAPI
public final class Debit {
	private static final String TAG = "Debit";

	private static final String TRANSACTIONS_PATH = "bank/debit/transactions";

	/**
	 * The only action startTransactionActivity listens for to learn how the transaction dialog
	 * ended.
	 */
	private static final String RESULT_ACTION = "transactionActivityComplete";

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);

		void onError(Error error);
	}

	/**
	 * Dialog flows have a third outcome besides success and error: the user backed out.
	 */
	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction transaction);

		void onError(Error error);

		void onCancel();
	}

	public interface OnGetTransactionIdsComplete {
		void onSuccess(ArrayList<String> transactionIds);

		void onError(Error error);
	}

	/**
	 * A cancel by the user is answered (error, null, null).
	 */
	@PublicAPI
	public interface ICreateTransactionForItemCallback {
		/**
		 * On success the transaction is set and the error is null; on error the transaction is
		 * null.
		 */
		void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
	}

	@PublicAPI
	public interface IOpenTransactionCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}

	@PublicAPI
	public interface ICloseTransactionCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}

	/**
	 * A cancel by the user is answered (error, null).
	 */
	@PublicAPI
	public interface IContinueTransactionCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}

	@PublicAPI
	public interface ICancelTransactionCallback {
		void onComplete(SimpleAPIStatus status, Error error);
	}

	@PublicAPI
	public interface IGetTransactionCallback {
		void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
	}

	/**
	 * Shared by every static call and filled on first use by getAnalytics. That method is
	 * synchronized, so two threads calling it first still create only one manager.
	 */
	private static IBankAnalyticsManager analytics;

	private Debit() {
	}

	public static synchronized IBankAnalyticsManager getAnalytics() {
		if (analytics == null) {
			analytics = BankAnalytics.getInstance().create(false, false);
		}
		return analytics;
	}

	/**
	 * Creates a transaction for the item and asks the user to confirm it. Only one transaction
	 * dialog runs at a time; while one runs, this answers an error at once.
	 */
	public static void createTransactionForItem(final Activity activity, final ItemData item, final int quantity, final String comment,
			final ICreateTransactionForItemCallback callback) {
		// Built before the lock check so that the report for a locked attempt can carry the
		// billing line.
		final BillingItem billingItem = new BillingItem(item, quantity);
		// The lock stays held until the dialog flow ends. The shards release it in onShardClosed,
		// and startTransactionActivity releases it if the activity can't start. A call made while
		// it is held never starts an activity.
		if (!TransactionLock.tryLock()) {
			Logger.info(TAG, "createTransactionForItem - locked");
			getAnalytics().reportCreateTransactionLocked(item.getId(), billingItem, "");
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null);
			return;
		}
		final Intent intent = new Intent(activity, DebitTransactionActivity.class);
		// BillingItem is Serializable, so the whole line travels in the intent; comment may be
		// null here.
		intent.putExtra("item", billingItem);
		intent.putExtra("comment", comment);
		startTransactionActivity(activity, intent, new OnProcessTransactionWithDialogComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			@Override
			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}

			@Override
			public void onCancel() {
				// A cancel differs from a failure only by its null error, so callers must check
				// the error to tell them apart.
				callback.onComplete(SimpleAPIStatus.error, null, null);
			}
		});
	}

	/**
	 * Asks the user to confirm an existing transaction, which is then authorized.
	 */
	public static void continueTransaction(final Activity activity, final Transaction transaction, final IContinueTransactionCallback callback) {
		// Only the transaction's id is used; its state and items are not passed to the dialog.
		continueTransaction(activity, transaction.getId(), new OnProcessTransactionWithDialogComplete() {
			@Override
			public void onSuccess(Transaction t) {
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error);
			}

			@Override
			public void onCancel() {
				callback.onComplete(SimpleAPIStatus.error, null);
			}
		});
	}

	public static void continueTransaction(final Activity activity, final String transactionId, final OnProcessTransactionWithDialogComplete callback) {
		if (!TransactionLock.tryLock()) {
			Logger.info(TAG, "continueTransaction - locked");
			getAnalytics().reportContinueTransactionLocked(transactionId);
			callback.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
			return;
		}
		final Intent intent = new Intent(activity, DebitTransactionActivity.class);
		// Only the id goes into the intent, with no "item" extra.
		intent.putExtra("transactionId", transactionId);
		startTransactionActivity(activity, intent, callback);
	}

	/**
	 * Starts the transaction activity and waits for its one result broadcast.
	 */
	private static void startTransactionActivity(final Activity activity, final Intent intent, final OnProcessTransactionWithDialogComplete callback) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
		// The receiver holds the callback and handles a single result.
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				// Unregistering on the first broadcast keeps a later broadcast from calling the
				// callback a second time and drops the receiver's hold on the callback.
				broadcastManager.unregisterReceiver(this);
				// A broadcast without a "result" extra counts as ERROR, so it ends in onError
				// instead of being ignored.
				final int ordinal = result.getIntExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
				if (ordinal == DebitTransactionActivity.Result.OK.ordinal()) {
					final Transaction transaction;
					try {
						// The transaction arrives as JSON text; text that can't be read as a
						// transaction becomes INVALID_DATA instead of a success.
						transaction = Transaction.createFromJson(new JSONObject(result.getStringExtra("transaction")));
					}
					catch (JSONException e) {
						callback.onError(new Error(ErrorMap.INVALID_DATA, e));
						return;
					}
					callback.onSuccess(transaction);
				}
				else if (ordinal == DebitTransactionActivity.Result.CANCEL.ordinal()) {
					callback.onCancel();
				}
				else {
					final Parcelable error = result.getParcelableExtra("error");
					// An "error" extra that is absent or not an Error becomes UNKNOWN_ERROR, so
					// onError always gets a non-null error.
					callback.onError((error instanceof Error) ? (Error) error : new Error(ErrorMap.UNKNOWN_ERROR));
				}
			}
		};
		// Registered before the activity starts, so a result sent early still finds a listener.
		broadcastManager.registerReceiver(receiver, new IntentFilter(RESULT_ACTION));
		try {
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Logger.error(TAG, "DebitTransactionActivity is not declared in the manifest", e);
			// No activity runs, so nothing would ever broadcast or end the flow. The receiver and
			// the lock are released here, or every later dialog call would fail as locked.
			broadcastManager.unregisterReceiver(receiver);
			TransactionLock.unlock();
			callback.onError(new Error(ErrorMap.UNKNOWN_ERROR, e));
		}
	}

	/**
	 * The item id for analytics is the first billing line's item, or "" for a transaction with no
	 * lines.
	 */
	private static String itemIdOf(Transaction transaction) {
		if (transaction.getItems().size() > 0) {
			return transaction.getItems().get(0).getItem().getId();
		}
		return "";
	}

	public static void openTransaction(final Transaction transaction, final IOpenTransactionCallback callback) {
		changeState(transaction.getId(), Transaction.STATE_OPEN, new OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction t) {
				// itemIdOf reads the transaction passed in, not the server's answer t.
				getAnalytics().reportOpenTransactionOk(itemIdOf(transaction), transaction.getId());
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error) {
				getAnalytics().reportOpenTransactionFail(itemIdOf(transaction), transaction.getId(), error.getMessage());
				callback.onComplete(SimpleAPIStatus.error, error);
			}
		});
	}

	public static void closeTransaction(final Transaction transaction, final ICloseTransactionCallback callback) {
		changeState(transaction.getId(), Transaction.STATE_CLOSED, new OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction t) {
				getAnalytics().reportCloseTransactionOk(transaction.getId(), Transaction.STATE_CLOSED);
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error) {
				getAnalytics().reportCloseTransactionFail(itemIdOf(transaction), transaction.getId(), error.getMessage());
				callback.onComplete(SimpleAPIStatus.error, error);
			}
		});
	}

	public static void cancelTransaction(final Transaction transaction, final ICancelTransactionCallback callback) {
		cancelTransaction(transaction.getId(), new OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction t) {
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error);
			}
		});
	}

	public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete callback) {
		changeState(transactionId, Transaction.STATE_CANCELED, new OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				// Only the id is known here, so the item id is read from the server's answer. The
				// failure report has no transaction to read and sends "".
				getAnalytics().reportCancelTransactionOk(itemIdOf(transaction), transactionId);
				callback.onSuccess(transaction);
			}

			@Override
			public void onError(Error error) {
				getAnalytics().reportCancelTransactionFail("", transactionId, error.getMessage());
				callback.onError(error);
			}
		});
	}

	public static void getTransaction(final String transactionId, final IGetTransactionCallback callback) {
		// Uri.encode keeps the whole id inside one path segment, so characters such as "/" can't
		// change the path.
		sendTransactionRequest(BankHttpResponseHandler.createRequest("GET", TRANSACTIONS_PATH + "/" + Uri.encode(transactionId)),
				new OnProcessTransactionComplete() {
					@Override
					public void onSuccess(Transaction transaction) {
						callback.onComplete(SimpleAPIStatus.success, null, transaction);
					}

					@Override
					public void onError(Error error) {
						callback.onComplete(SimpleAPIStatus.error, error, null);
					}
				});
	}

	/**
	 * The ids of the user's transactions that are still pending: created or authorized, but
	 * neither opened, closed nor canceled.
	 */
	public static void getPendingTransactions(final OnGetTransactionIdsComplete callback) {
		// The server returns all of the user's transactions and the filtering happens here. For
		// example, states new, open and authorized yield the first and third ids.
		BankHttpResponseHandler.send(BankHttpResponseHandler.createRequest("GET", TRANSACTIONS_PATH), new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				final ArrayList<String> ids = new ArrayList<String>();
				try {
					final JSONArray transactions = jsonResponse.getJSONArray("transactions");
					for (int i = 0; i < transactions.length(); i++) {
						final Transaction transaction = Transaction.createFromJson(transactions.getJSONObject(i));
						if (Transaction.STATE_NEW.equals(transaction.getState()) || Transaction.STATE_AUTHORIZED.equals(transaction.getState())) {
							ids.add(transaction.getId());
						}
					}
				}
				catch (final JSONException e) {
					Logger.error(TAG, "getPendingTransactions: unexpected answer " + jsonResponse);
					callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					// A single malformed transaction fails the whole list, and the ids gathered so
					// far are dropped.
					return;
				}
				callback.onSuccess(ids);
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Creates a transaction in state "new" for the quantity of the item.
	 */
	static void createTransaction(final String itemId, final int quantity, final String comment, final OnProcessTransactionComplete callback) {
		final HttpRequest req = BankHttpResponseHandler.createRequest("POST", TRANSACTIONS_PATH);
		final FormParams params = new FormParams();
		params.put("item_id", itemId);
		params.put("quantity", String.valueOf(quantity));
		// A null comment is sent as empty text, so the form always carries all three fields.
		params.put("comment", comment == null ? "" : comment);
		req.setBody(params);
		sendTransactionRequest(req, callback);
	}

	/**
	 * Moves the transaction to the state ("authorized", "open", "closed" or "canceled").
	 */
	static void changeState(final String transactionId, final String state, final OnProcessTransactionComplete callback) {
		// The id is encoded as one path segment, as in getTransaction; the target state goes in
		// the form body.
		final HttpRequest req = BankHttpResponseHandler.createRequest("PUT", TRANSACTIONS_PATH + "/" + Uri.encode(transactionId));
		final FormParams params = new FormParams();
		params.put("state", state);
		req.setBody(params);
		sendTransactionRequest(req, callback);
	}

	/**
	 * Sends a request that answers {"transaction": {...}}.
	 */
	private static void sendTransactionRequest(final HttpRequest req, final OnProcessTransactionComplete callback) {
		BankHttpResponseHandler.send(req, new BankHttpResponseHandler() {
			@Override
			public void onUnexpectedObject(final JSONObject jsonResponse) {
				final Transaction transaction;
				try {
					// The answer must hold a "transaction" object. A well-formed answer without
					// one still becomes SERVER_UNEXPECTED_RESPONSE.
					transaction = Transaction.createFromJson(jsonResponse.getJSONObject("transaction"));
				}
				catch (final JSONException e) {
					Logger.error(TAG, req.getMethod() + " " + req.getPath() + ": unexpected answer " + jsonResponse);
					callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				callback.onSuccess(transaction);
			}

			@Override
			public void onError(final Error error, final JSONObject errorResponse) {
				// If the error body has "error_msg", the handler's error is replaced by a
				// ServerError. It carries the numeric "error" field, or 0 when that field is
				// absent, and the message. Otherwise the handler's error is passed through
				// unchanged.
				Logger.info(TAG, req.getMethod() + " " + req.getPath() + " error", error);
				// A refusal names its reason, e.g. "bank.errors.insufficient_balance", in "error_msg".
				callback.onError(errorResponse.has("error_msg") ? new ServerError(errorResponse.optInt("error"), errorResponse.optString("error_msg")) : error);
			}
		});
	}
}
