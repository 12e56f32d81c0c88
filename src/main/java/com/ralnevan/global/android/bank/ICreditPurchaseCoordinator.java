package com.ralnevan.global.android.bank;

import android.content.Context;

import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Buys coin packs through the store's billing service and credits them on the bank server.
 * Serializable, so a custom coordinator can be passed to the bank as the
 * "creditPurchaseCoordinator" intent extra.
 */
public interface ICreditPurchaseCoordinator extends Serializable {

	interface PurchaseListener {
		void onSuccess();

		void onError(Error error);

		void onCancel();
	}

	interface PurchaseCallback extends PurchaseListener {
	}

	interface ItemsCallback {
		void onSuccess(ArrayList<BankCreditItem> items);

		void onError(Error error);
	}

	/**
	 * Asks the user to confirm, then buys the item. The listener gets one outcome.
	 */
	void purchaseItem(Context context, BankCreditItem item, PurchaseListener listener);

	/**
	 * Binds to the billing service with the SDK's billing service factory.
	 */
	void bindToBillingService();

	/**
	 * Binds to the billing service with the given factory.
	 */
	void bindToBillingService(IMarketBillingServiceFactory factory);

	/**
	 * Releases one binding; the service is released with the last one.
	 */
	void unbindFromBillingService();
}
