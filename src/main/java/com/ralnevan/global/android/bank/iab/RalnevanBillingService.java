/*
 * Runs billing requests against the store's service as queued calls: enqueue runs a call at once
 * when connected, or queues it and starts one bind. onServiceConnected then drains the queue in
 * order. A failed bind, a RemoteException or a missing service turns a call into its
 * onServiceUnavailable path. While bound, a broadcast receiver matches RESPONSE_CODE broadcasts to
 * requests recorded in the shared BillingService state, answers a notification by asking for
 * purchase information with a fresh nonce, and forwards signed data only when its nonce was issued
 * and not used before. unbind defers release until the queue is empty.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * The billing client: it binds to the store's billing service through the factory, sends the
 * requests (queued until the service is connected) and, while bound, receives the store's
 * broadcasts (response codes, purchase notifications and purchase data). Answers go to the
 * purchase observer through {@link GoogleResponseHandler}.
 */
public class RalnevanBillingService extends BillingServiceBase implements ServiceConnection {
	private static final String TAG = "RalnevanBillingService";

	/**
	 * A request waiting for the service connection.
	 */
	private abstract static class PendingCall {
		/**
		 * A RemoteException thrown here is caught by runCall, which drops the service and calls
		 * onServiceUnavailable instead.
		 */
		abstract void run(IMarketBillingService service) throws RemoteException;

		/**
		 * Called instead of run when the service cannot be reached.
		 */
		abstract void onServiceUnavailable();
	}

	private final IMarketBillingServiceFactory factory;

	private final BillingService billingState;

	/**
	 * Replaced by any non-null manager passed to checkBillingSupported or sendOrderProcessedAck,
	 * so later reports, including broadcast handling, go to the most recent one.
	 */
	private IBankAnalyticsManager analytics;

	/**
	 * Non-null only while connected; set in onServiceConnected and cleared on disconnect, on a
	 * RemoteException and in release. Guarded by this.
	 */
	private IMarketBillingService service = null;

	/**
	 * True from the start of a bind until the connection arrives, the bind fails or release runs;
	 * keeps a second bind from starting while one is in progress.
	 */
	private boolean binding = false;

	/**
	 * Once set it stays set, so each time the queue drains afterwards, runPendingCalls releases
	 * the connection.
	 */
	private boolean unbindRequested = false;

	/**
	 * Calls waiting for the connection, run first in, first out; guarded by this.
	 */
	private final LinkedList<PendingCall> pendingCalls = new LinkedList<PendingCall>();

	private BroadcastReceiver receiver = null;

	/**
	 * A null factory means the SDK's billing service factory; a null billing state (before SDK
	 * initialization) gets a fresh one.
	 */
	public RalnevanBillingService(IMarketBillingServiceFactory factory, BillingService billingState) {
		this.factory = (factory != null) ? factory : Ralnevan.__private.getBillingServiceFactory();
		this.billingState = (billingState != null) ? billingState : new BillingService();
		// The default manager, used until a caller passes one.
		this.analytics = BankAnalytics.getInstance().create(false, false);
	}

	@Override
	public boolean checkBillingSupported(IBankAnalyticsManager analytics) {
		if (analytics != null) {
			this.analytics = analytics;
		}
		this.analytics.reportIapCheckBlg();
		// The returned value only tells whether the call was run or queued with binding under way;
		// the store's answer reaches the observer through GoogleResponseHandler.
		return enqueue(new PendingCall() {
			@Override
			void run(IMarketBillingService service) throws RemoteException {
				final Bundle response = service.sendBillingRequest(makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED));
				final Consts.ResponseCode code = responseCodeOf(response);
				Logger.info(TAG, "CheckBillingSupported response code: " + code);
				// A null bundle or a missing code becomes RESULT_ERROR, so it counts as
				// unsupported.
				GoogleResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK);
			}

			@Override
			void onServiceUnavailable() {
				GoogleResponseHandler.checkBillingSupportedResponse(false);
			}
		});
	}

	@Override
	public boolean requestPurchase(final String productId, final String developerPayload) {
		analytics.reportIapReqPurch(productId);
		// Created before queuing, so the start time includes any wait for the connection and
		// appears in the timing reported on success.
		final BillingService.RequestPurchase request = new BillingService.RequestPurchase(productId, developerPayload);
		return enqueue(new PendingCall() {
			@Override
			void run(IMarketBillingService service) throws RemoteException {
				final Bundle bundle = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
				bundle.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
				if (developerPayload != null) {
					bundle.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
				}
				final Bundle response = service.sendBillingRequest(bundle);
				final Consts.ResponseCode code = responseCodeOf(response);
				final PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
				Logger.info(TAG, "RequestPurchase response code: " + code + " " + request);
				// For example, RESULT_OK without a PendingIntent is forwarded as RESULT_ERROR, so
				// the observer never gets OK without a checkout page.
				if (code != Consts.ResponseCode.RESULT_OK || pendingIntent == null) {
					// The store answered at once; no checkout page will follow.
					analytics.reportIapReqPurchGooglFail(productId);
					GoogleResponseHandler.responseCodeReceived(request,
							code != Consts.ResponseCode.RESULT_OK ? code : Consts.ResponseCode.RESULT_ERROR);
					return;
				}
				analytics.reportIapReqPurchGooglOk(request.getStartTime());
				// The id is recorded before the checkout page is posted, so the later
				// RESPONSE_CODE broadcast can be matched in handleStoreBroadcast. A missing id is
				// stored as -1.
				request.requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				billingState.addSentRequest(request);
				GoogleResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}

			@Override
			void onServiceUnavailable() {
				analytics.reportIapReqPurchGooglFail(productId);
				GoogleResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		});
	}

	@Override
	public void sendOrderProcessedAck(String signedData, boolean containsValidPurchases, IBankAnalyticsManager analytics,
			boolean retry) {
		if (analytics != null) {
			this.analytics = analytics;
		}
		Logger.info(TAG, "sendOrderProcessedAck valid=" + containsValidPurchases + " retry=" + retry);
		final List<String> notifyIds = new ArrayList<String>();
		try {
			// Purchases without a notification id add nothing to confirm; when
			// containsValidPurchases is false, no acknowledgement analytics are reported.
			for (SignedPurchaseParser.SignedPurchase purchase : SignedPurchaseParser.parse(signedData)) {
				final SignedPurchaseParser.PurchaseDetails details = purchase.getDetails();
				if (details.notificationId != null) {
					notifyIds.add(details.notificationId);
				}
				if (containsValidPurchases) {
					this.analytics.reportMobaIabAckValid(details.orderId, new Date(details.purchaseTime));
				}
			}
		}
		catch (JSONException e) {
			Logger.error(TAG, "sendOrderProcessedAck: cannot parse " + signedData, e);
			// On unreadable data nothing is confirmed.
			return;
		}
		// With no ids, no request is queued and no bind is started.
		if (!notifyIds.isEmpty()) {
			confirmNotifications(notifyIds.toArray(new String[notifyIds.size()]));
		}
	}

	@Override
	public synchronized void unbind() {
		unbindRequested = true;
		// Queued calls still run first; runPendingCalls releases once it empties the queue.
		if (pendingCalls.isEmpty()) {
			release();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.debug(TAG, "Billing service connected");
		synchronized (this) {
			// Done under the lock so enqueue sees service and binding change together.
			service = factory.getService(binder);
			binding = false;
		}
		// Runs outside the lock, so remote calls and handler callbacks do not hold the monitor.
		runPendingCalls();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		Logger.warn(TAG, "Billing service disconnected");
		// Only the service is dropped; the next enqueue queues its call and binds again through
		// bindIfNeeded.
		service = null;
	}

	private void getPurchaseInformation(final String[] notifyIds) {
		enqueue(new PendingCall() {
			@Override
			void run(IMarketBillingService service) throws RemoteException {
				final long start = System.currentTimeMillis();
				final Bundle bundle = makeRequestBundle(Consts.METHOD_GET_PURCHASE_INFORMATION);
				// A new nonce is created for each send and kept in billingState; a
				// PURCHASE_STATE_CHANGED broadcast is forwarded only if it carries one of these.
				bundle.putLong(Consts.BILLING_REQUEST_NONCE, billingState.generateNonce());
				bundle.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
				final Bundle response = service.sendBillingRequest(bundle);
				Logger.info(TAG, "GetPurchaseInformation response code: " + responseCodeOf(response));
				analytics.reportIapPurchInfo(start);
			}

			@Override
			void onServiceUnavailable() {
				Logger.error(TAG, "GetPurchaseInformation: billing service unavailable");
			}
		});
	}

	private void confirmNotifications(final String[] notifyIds) {
		enqueue(new PendingCall() {
			@Override
			void run(IMarketBillingService service) throws RemoteException {
				final long start = System.currentTimeMillis();
				final Bundle bundle = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
				bundle.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
				final Bundle response = service.sendBillingRequest(bundle);
				Logger.info(TAG, "ConfirmNotifications response code: " + responseCodeOf(response));
				analytics.reportIapConfReq(System.currentTimeMillis() - start);
			}

			@Override
			void onServiceUnavailable() {
				Logger.error(TAG, "ConfirmNotifications: billing service unavailable");
			}
		});
	}

	/**
	 * Runs the call at once when connected; otherwise queues it and starts binding. Returns false
	 * if binding failed, after every queued call was told that the service is unavailable.
	 */
	private boolean enqueue(PendingCall call) {
		final boolean connected;
		synchronized (this) {
			// The check and the queuing happen under one lock. A call queued just before the
			// connection arrives is still run by runPendingCalls.
			connected = service != null;
			if (!connected) {
				pendingCalls.add(call);
			}
		}
		if (connected) {
			runCall(call);
			return true;
		}
		// Returns true while a bind is already in progress; the call waits in the queue.
		return bindIfNeeded();
	}

	private boolean bindIfNeeded() {
		synchronized (this) {
			if (binding) {
				return true;
			}
			binding = true;
		}
		// Registered before binding, so broadcasts that answer the first requests are not missed.
		registerReceiver();
		final boolean bound = factory.bindService(context, this);
		if (!bound) {
			Logger.error(TAG, "Could not bind to the billing service");
			final List<PendingCall> failed;
			synchronized (this) {
				binding = false;
				// Copied and cleared under the lock, with callbacks made outside it; for example,
				// three queued calls each get onServiceUnavailable once, in queue order.
				failed = new ArrayList<PendingCall>(pendingCalls);
				pendingCalls.clear();
			}
			for (PendingCall call : failed) {
				call.onServiceUnavailable();
			}
			synchronized (this) {
				// No connection will arrive to drain the queue and release, so the receiver is
				// removed here when unbind was already requested.
				if (unbindRequested) {
					unregisterReceiver();
				}
			}
		}
		return bound;
	}

	private void runPendingCalls() {
		while (true) {
			final PendingCall call;
			synchronized (this) {
				// Takes one call at a time under the lock and runs it outside, then stops once the
				// queue is empty.
				call = pendingCalls.poll();
				if (call == null) {
					if (unbindRequested) {
						release();
					}
					return;
				}
			}
			runCall(call);
		}
	}

	private void runCall(PendingCall call) {
		final IMarketBillingService current;
		synchronized (this) {
			current = service;
		}
		// The service may have been dropped by a disconnect or by an earlier failed call.
		if (current == null) {
			call.onServiceUnavailable();
			return;
		}
		try {
			call.run(current);
		}
		catch (RemoteException e) {
			Logger.error(TAG, "Billing request failed", e);
			synchronized (this) {
				// Dropping the service makes later enqueues queue their calls and bind again.
				service = null;
			}
			call.onServiceUnavailable();
		}
	}

	private synchronized void release() {
		unregisterReceiver();
		// unbindService is called only when a bind was made or is still pending.
		if (service != null || binding) {
			factory.unbindService(context, this);
		}
		service = null;
		binding = false;
	}

	private Bundle makeRequestBundle(String method) {
		final Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST_METHOD, method);
		request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
		// setContext must have been called before the first request, since this method and
		// bindIfNeeded both use context.
		request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
		return request;
	}

	private static Consts.ResponseCode responseCodeOf(Bundle response) {
		if (response == null) {
			return Consts.ResponseCode.RESULT_ERROR;
		}
		// A missing code defaults to RESULT_ERROR's ordinal, and an out-of-range value such as 9
		// also maps to RESULT_ERROR through valueOf.
		return Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
				Consts.ResponseCode.RESULT_ERROR.ordinal()));
	}

	private synchronized void registerReceiver() {
		// Registration happens at most once until unregisterReceiver clears the field.
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleStoreBroadcast(intent);
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// The application context keeps the registration independent of any activity;
		// unregisterReceiver uses the same context.
		final Context appContext = context.getApplicationContext();
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				// The store is another app, so from API 26 on the receiver is registered as exported.
				appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			}
			else {
				appContext.registerReceiver(receiver, filter);
			}
		}
		catch (Exception e) {
			Logger.error(TAG, "Could not register for the store's broadcasts", e);
			// Left null on failure, so the next bind tries to register again.
			receiver = null;
		}
	}

	private synchronized void unregisterReceiver() {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * The store's asynchronous answers: the final response code of a request, a purchase
	 * notification (answered by asking for the purchase information) and the signed purchase data.
	 */
	void handleStoreBroadcast(Intent intent) {
		final String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			final long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			final Consts.ResponseCode code = Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
					Consts.ResponseCode.RESULT_ERROR.ordinal()));
			analytics.reportIapRespCodeBlgSvc();
			// Removing the entry means each request's code is handled once; unknown ids, such as
			// -1, are only logged.
			final BillingService.BillingRequest request = billingState.removeSentRequest(requestId);
			if (request == null) {
				Logger.debug(TAG, "Response code " + code + " for unknown request " + requestId);
				return;
			}
			analytics.reportIapRespCode(System.currentTimeMillis() - request.getStartTime(), code.ordinal());
			// Codes for RestoreTransactions requests are timed but not forwarded.
			if (request instanceof BillingService.RequestPurchase) {
				GoogleResponseHandler.responseCodeReceived((BillingService.RequestPurchase) request, code);
			}
		}
		else if (Consts.ACTION_NOTIFY.equals(action)) {
			final String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			analytics.reportIapNotify(notifyId);
			if (notifyId != null) {
				getPurchaseInformation(new String[] { notifyId });
			}
		}
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			final String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
			final String signature = intent.getStringExtra(Consts.INAPP_SIGNATURE);
			try {
				// removeNonce consumes the nonce, so the same signed data arriving twice is
				// rejected the second time.
				if (!billingState.removeNonce(SignedPurchaseParser.parseNonce(signedData))) {
					Logger.error(TAG, "Purchase data with an unknown nonce: " + signedData);
					analytics.reportIapPurchState("unknown nonce", "", "");
					return;
				}
			}
			catch (JSONException e) {
				Logger.error(TAG, "Purchase data without a nonce: " + signedData, e);
				analytics.reportIapPurchState("bad signed data", "", "");
				return;
			}
			analytics.reportIapPurchStateBlgSvc("");
			// The handler reports analytics and posts the data to the observer's thread.
			GoogleResponseHandler.purchaseResponse(signedData, signature);
		}
	}
}
