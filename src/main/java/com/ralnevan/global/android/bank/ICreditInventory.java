package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * Supplies the coin packs shown in the bank. Serializable, so a custom inventory can be passed to
 * the bank as the "inventory" intent extra.
 */
public interface ICreditInventory extends Serializable {
	/**
	 * Fetches the coin packs and answers through exactly one callback method.
	 */
	void getItems(IBankAnalyticsManager analytics, ICreditPurchaseCoordinator.ItemsCallback callback);
}
