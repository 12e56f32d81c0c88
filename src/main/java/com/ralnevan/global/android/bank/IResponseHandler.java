package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.iab.BasePurchaseObserver;

/**
 * Delivers the billing service's answers to the registered purchase observer.
 */
public interface IResponseHandler {
	/**
	 * Makes the observer the receiver of billing answers, replacing any earlier one.
	 */
	void register(BasePurchaseObserver observer);
}
