package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.io.Serializable;

/**
 * Connects the billing client to the store's billing service. Serializable, so a factory can be
 * passed to the bank as the "factory" intent extra; a custom factory can connect to another
 * service.
 */
public interface IMarketBillingServiceFactory extends Serializable {
	/**
	 * Starts binding; the connection is told when the service is connected. Returns false if the
	 * service cannot be bound.
	 */
	boolean bindService(Context context, ServiceConnection connection);

	void unbindService(Context context, ServiceConnection connection);

	/**
	 * The service behind the binder that the connection received.
	 */
	IMarketBillingService getService(IBinder binder);
}
