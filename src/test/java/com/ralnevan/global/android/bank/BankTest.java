/*
 * Exercises the bank classes under Robolectric: the debit dialog's result broadcasts, a coin
 * purchase against a billing service played by CheckoutStore, the dropping of orphaned receipts,
 * and TransactionLock's timing. Callbacks write short strings into answers. The tests read that
 * list only after idle() has run the main looper, because the broadcasts and callbacks are handled
 * there. TransactionLock is static state, so releaseLock frees it after each test.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankTest {
	/**
	 * Each test gets a new instance, and with it a fresh list.
	 */
	private final List<String> answers = new ArrayList<String>();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private final IBankAnalyticsManager analytics = BankAnalytics.getInstance().create(true, false);

	/**
	 * Each outcome records one word, so the list shows which outcome the coordinator chose and how
	 * often.
	 */
	private final CreditPurchaseCoordinator.PurchaseCallback purchase = new CreditPurchaseCoordinator.PurchaseCallback() {
		public void onSuccess() { answers.add("success"); }
		public void onError() { answers.add("error"); }
		public void onCreditFail() { answers.add("creditFail"); }
		public void onCancel() { answers.add("cancel"); }
	};

	/** A store that shows a checkout page and answers by broadcast; the test plays the user. */
	static final class CheckoutStore implements IMarketBillingServiceFactory, IMarketBillingService {
		/**
		 * The list is static, so requests gather across every CheckoutStore instance in this run;
		 * only theStoresBroadcastsReachTheCoordinator reads it.
		 */
		static final List<String> requests = new ArrayList<String>();
		public boolean bindService(Context context, ServiceConnection connection) {
			// Connects at once with a null binder; getService ignores the binder and returns this
			// store.
			connection.onServiceConnected(null, null);
			return true;
		}
		public void unbindService(Context context, ServiceConnection connection) { }
		public IMarketBillingService getService(IBinder binder) { return this; }
		public Bundle sendBillingRequest(Bundle request) {
			final String[] ids = request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS);
			// Records the method name, plus the first notify id when there is one, as in
			// "GET_PURCHASE_INFORMATION n1".
			requests.add(request.getString(Consts.BILLING_REQUEST_METHOD) + (ids == null ? "" : " " + ids[0]));
			final Bundle response = new Bundle();
			// Every request succeeds with request id 7, which the test's later response-code
			// broadcast names. Each one also carries a purchase intent for a "checkout" action.
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
			response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, 7);
			response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
					PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("checkout"), PendingIntent.FLAG_IMMUTABLE));
			return response;
		}
	}

	/**
	 * TransactionLock is static; without this unlock, a lock still held by one test would make
	 * tryLock fail in the next.
	 */
	@After
	public void releaseLock() { TransactionLock.unlock(); }

	/**
	 * Runs what is queued on the main looper, where the broadcasts are delivered and the callbacks
	 * run.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Binds a new coordinator to the given store and starts a purchase of coins_100. Its payload
	 * carries the analytics visit id and the item, and the outcome is written to answers.
	 */
	private void buyCoins(IMarketBillingServiceFactory store) throws Exception {
		final CreditPurchaseCoordinator coordinator = new CreditPurchaseCoordinator(activity, new GoogleResponseHandler(), analytics, null);
		coordinator.bindToBillingService(store);
		final BankCreditItem coins = new BankCreditItem(new JSONObject("{\"sku\":\"coins_100\",\"price\":\"$0.99\",\"value\":\"100\"}"), false);
		coordinator.invokeIAB("coins_100", new PayloadTranscoder().makePayload(analytics.getStorVisitId(), coins).toString(), purchase);
		idle();
	}

	@Test
	public void aDebitDialogAnswersItsShardOnceAndRefusesASecond() throws Exception {
		final Debit.OnProcessTransactionWithDialogComplete recorder = new Debit.OnProcessTransactionWithDialogComplete() {
			public void onSuccess(Transaction t) {
				final BillingItem line = t.getItems().get(0);
				answers.add("ok " + t.getId() + " " + line.getItem().getName() + " " + line.getItem().getPrice() + "x" + line.getQuantity());
			}
			public void onError(Error error) { answers.add("error " + error.getCode()); }
			public void onCancel() { answers.add("cancel"); }
		};
		// The first request starts the dialog activity, with t1 as its transactionId.
		Debit.continueTransaction(activity, "t1", recorder);
		assertEquals("t1", shadowOf(activity).getNextStartedActivity().getStringExtra("transactionId"));
		// A second request while the first dialog is open; this is the one answered with
		// UI_ACTIVITY_ALREADY_SHOWING, before any broadcast.
		Debit.continueTransaction(activity, "t2", recorder);
		// The bank server's item form; the shard's broadcast carries the transaction's own form.
		final Transaction authorized = Transaction.createFromJson(new JSONObject(
				"{\"id\":\"t1\",\"items\":[{\"item\":{\"sku\":\"sword\",\"value\":40,\"display_name\":\"Sword\"},\"quantity\":3}]}"));
		// Success for t1 is broadcast first, then a cancel. Only one answer for the shard appears,
		// so the cancel reaches no callback once the dialog has answered.
		DebitTransactionShard.broadcastSuccess(activity, authorized);
		idle();
		DebitTransactionShard.broadcastCancel(activity);
		idle();
		// The item arrives with value 40 and display_name Sword, and the line reads "Sword 40x3",
		// so the price comes from value and 3 is the quantity.
		assertEquals("[error " + ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getCode() + ", ok t1 Sword 40x3]", answers.toString());
	}

	@Test
	public void theStoresBroadcastsReachTheCoordinator() throws Exception {
		buyCoins(new CheckoutStore());
		// Until the store's broadcasts arrive, no callback has run.
		assertEquals("[]", answers.toString());
		// Request id 7 matches the id CheckoutStore returned, so this user cancel reaches the
		// pending purchase.
		activity.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, 7L)
				.putExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_USER_CANCELED.ordinal()));
		// A notification makes the coordinator ask for the purchase information of n1.
		activity.sendBroadcast(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, "n1"));
		idle();
		assertEquals("[cancel]", answers.toString());
		// The requests appear in the order they were made: the support check, the purchase, then
		// the lookup for n1.
		assertEquals("[CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE, GET_PURCHASE_INFORMATION n1]", CheckoutStore.requests.toString());
	}

	@Test
	public void anOrphanedReceiptWithoutAPurchaseTokenIsDropped() throws Exception {
		final CreditPurchaseCoordinator coordinator = new CreditPurchaseCoordinator(activity, new GoogleResponseHandler(), analytics, null);
		// The order has only orderId, productId and purchaseState, and no purchaseToken.
		final String signedData = new JSONObject().put("nonce", 1).put("orders", new JSONArray().put(
				new JSONObject().put("orderId", "o1").put("productId", "coins_100").put("purchaseState", 1))).toString();
		coordinator.orphanedDataManager.storeFailedTransaction(signedData, "sig", analytics);
		// The receipt is first stored as given, so an empty list afterwards means
		// checkOrphanedReceipt removed it.
		assertEquals(signedData, coordinator.orphanedDataManager.loadFailedTransactionList().get(0).signedData);
		coordinator.checkOrphanedReceipt();
		assertEquals(0, coordinator.orphanedDataManager.loadFailedTransactionList().size());
	}

	@Test
	public void theFirstLocksTimerLeavesALaterLockStanding() throws Exception {
		// The first lock is taken and freed at once, and the second is taken 4 s later.
		assertTrue(TransactionLock.tryLock());
		TransactionLock.unlock();
		Thread.sleep(4000);
		assertTrue(TransactionLock.tryLock());
		Thread.sleep(7000);
		// 7 s after the second lock and 11 s after the first, tryLock still fails, so the second
		// lock is still held; releaseLock frees it afterwards.
		assertFalse(TransactionLock.tryLock());
	}
}
