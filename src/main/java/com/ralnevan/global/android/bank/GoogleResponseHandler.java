/*
 * Routes the billing client's answers to one purchase observer kept in a static field, so every
 * instance and every static method share it. Each static method reads the observer once, logs and
 * returns if none is registered, reports a success or failure analytics event on the calling
 * thread, then posts the observer callback to the observer's Handler so it runs on that thread.
 * The register method writes the field while holding the class lock, which is the same lock the
 * static synchronized getter takes.
 */
package com.ralnevan.global.android.bank;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.global.android.bank.iab.BasePurchaseObserver;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser;
import com.ralnevan.global.android.logging.Logger;

import org.json.JSONException;

/**
 * Dispatches the store billing service's answers to the registered purchase observer, on the
 * observer's thread. The observer is process-wide (static), because the billing client that
 * receives the answers does not know the coordinator that registered it; the latest registration
 * wins.
 */
public class GoogleResponseHandler implements IResponseHandler {
	private static final String TAG = "GoogleResponseHandler";

	/**
	 * Null until the first register call; each later call replaces it, and the answers already
	 * posted still reach the observer they were read from.
	 */
	private static BasePurchaseObserver purchaseObserver;

	public GoogleResponseHandler() {
	}

	@Override
	public void register(BasePurchaseObserver observer) {
		// Locks the class object, the same monitor as the static synchronized getObserver, so a
		// reader sees the latest registration.
		synchronized (GoogleResponseHandler.class) {
			purchaseObserver = observer;
		}
	}

	private static synchronized BasePurchaseObserver getObserver() {
		return purchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// Read once into a local, so the analytics report and the posted runnable use the same
		// observer even if register replaces it meanwhile.
		final BasePurchaseObserver observer = getObserver();
		if (observer == null) {
			Logger.error(TAG, "checkBillingSupportedResponse: no observer");
			return;
		}
		if (supported) {
			observer.getObserverAnalytics().reportIapCheckBlgRspHndlrOk();
		}
		else {
			observer.getObserverAnalytics().reportIapCheckBlgRspHndlrFail("Billing unsupported or unreachable");
		}
		// The analytics event is reported before posting, on the caller's thread; only the
		// callback moves to the observer's thread.
		observer.post(new Runnable() {
			@Override
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
	}

	/**
	 * Starts the checkout page the store returned for a purchase request.
	 */
	public static void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
		final BasePurchaseObserver observer = getObserver();
		if (observer == null) {
			Logger.error(TAG, "buyPageIntentResponse: no observer");
			return;
		}
		observer.post(new Runnable() {
			@Override
			public void run() {
				// The checkout page is started from the observer's thread, with the observer's own
				// Context.
				observer.startBuyPageActivity(pendingIntent, intent);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final BasePurchaseObserver observer = getObserver();
		if (observer == null) {
			Logger.error(TAG, "responseCodeReceived: no observer for " + request + " " + responseCode);
			return;
		}
		// Only RESULT_OK counts as success; any other code's name, for example
		// "RESULT_USER_CANCELED", becomes the failure reason.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			observer.getObserverAnalytics().reportIapRespCodeRspHndlrOk();
		}
		else {
			observer.getObserverAnalytics().reportIapRespCodeRspHndlrFail(responseCode.toString());
		}
		observer.post(new Runnable() {
			@Override
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	/**
	 * Hands the signed purchase data to the observer.
	 */
	public static void purchaseResponse(final String signedData, final String signature) {
		final BasePurchaseObserver observer = getObserver();
		if (observer == null) {
			Logger.error(TAG, "purchaseResponse: no observer, data " + signedData);
			return;
		}
		// Joins the product ids with commas: two purchases "a" and "b" give "a,b". Data with no
		// purchases reports success with "".
		final StringBuilder productIds = new StringBuilder();
		try {
			for (SignedPurchaseParser.SignedPurchase purchase : SignedPurchaseParser.parse(signedData)) {
				if (productIds.length() > 0) {
					productIds.append(',');
				}
				productIds.append(purchase.getProductId());
			}
			observer.getObserverAnalytics().reportIapPurchStateRspHndlrOk(productIds.toString());
		}
		catch (JSONException e) {
			// The processing that follows reports unreadable data itself.
			observer.getObserverAnalytics().reportIapPurchStateRspHndlrFail("Unreadable signed data: " + e.getMessage());
		}
		// Posted whether or not the data parsed, so the observer receives every signed data and
		// signature that reached this method.
		observer.post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseStateChanged(signedData, signature);
			}
		});
	}
}
