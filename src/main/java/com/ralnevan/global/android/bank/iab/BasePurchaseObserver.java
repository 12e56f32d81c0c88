package com.ralnevan.global.android.bank.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.logging.Logger;

/**
 * Receives the billing service's answers. The response handler posts each answer to the Handler
 * given here, so the abstract methods run on the thread that created it (the UI thread). The
 * Context starts the store's checkout page.
 */
public abstract class BasePurchaseObserver {
	private final Context observerContext;

	private final IBankAnalyticsManager observerAnalytics;

	private final Handler observerHandler;

	public BasePurchaseObserver(Context context, IBankAnalyticsManager analytics, Handler handler) {
		this.observerContext = context;
		this.observerAnalytics = analytics;
		this.observerHandler = handler;
	}

	/**
	 * Whether the store supports in-app billing.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * The store's answer to a purchase request. RESULT_OK only means the request was accepted; the
	 * purchase itself arrives through onPurchaseStateChanged.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * The store's signed purchase data and its signature.
	 */
	public abstract void onPurchaseStateChanged(String signedData, String signature);

	public IBankAnalyticsManager getObserverAnalytics() {
		return observerAnalytics;
	}

	/**
	 * Runs the runnable on the observer's thread.
	 */
	public void post(Runnable runnable) {
		observerHandler.post(runnable);
	}

	/**
	 * Starts the store's checkout page. From an Activity it is started as an intent sender, so it
	 * stays in the activity's task; otherwise the PendingIntent is sent.
	 */
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			if (observerContext instanceof Activity) {
				((Activity) observerContext).startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
			}
			else {
				pendingIntent.send(observerContext, 0, intent);
			}
		}
		catch (IntentSender.SendIntentException e) {
			Logger.error("BasePurchaseObserver", "error starting the checkout page", e);
		}
		catch (PendingIntent.CanceledException e) {
			Logger.error("BasePurchaseObserver", "error starting the checkout page", e);
		}
	}
}
