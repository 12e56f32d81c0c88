package com.ralnevan.global.android.bank.iab;

import android.content.Context;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * The billing operations the purchase coordinator uses. Answers come back through the purchase
 * observer registered with the response handler.
 */
public abstract class BillingServiceBase {
	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Asks the store whether in-app billing is supported. Returns false if the request could not
	 * be sent.
	 */
	public abstract boolean checkBillingSupported(IBankAnalyticsManager analytics);

	/**
	 * Starts the purchase of a product; the developer payload comes back in the signed data.
	 * Returns false if the request could not be sent.
	 */
	public abstract boolean requestPurchase(String productId, String developerPayload);

	/**
	 * Confirms to the store that the notifications of the signed data were processed, so it stops
	 * sending them. containsValidPurchases tells whether the bank accepted the purchases.
	 */
	public abstract void sendOrderProcessedAck(String signedData, boolean containsValidPurchases, IBankAnalyticsManager analytics,
			boolean retry);

	/**
	 * Releases the connection to the store once the requests already made have been sent.
	 */
	public abstract void unbind();
}
