/*
 * Connects to the store's billing service through an explicit intent (the store's action and
 * package) bound with BIND_AUTO_CREATE, and turns the received binder into the AIDL service
 * interface. A SecurityException while binding is logged and reported as false; unbinding a
 * connection that is not bound is logged and ignored.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.logging.Logger;

/**
 * Binds to the store's in-app billing service.
 */
public final class GoogleMarketBillingServiceFactory implements IMarketBillingServiceFactory {
	/**
	 * Needed because the factory interface is Serializable and instances travel as an intent
	 * extra.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean bindService(Context context, ServiceConnection connection) {
		final Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		// Setting the package makes the intent explicit; since API 21, bindService rejects
		// implicit service intents.
		intent.setPackage(Consts.MARKET_PACKAGE);
		try {
			return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			Logger.error("GoogleMarketBillingServiceFactory", "Security exception binding the billing service", e);
			return false;
		}
	}

	@Override
	public void unbindService(Context context, ServiceConnection connection) {
		try {
			context.unbindService(connection);
		}
		catch (IllegalArgumentException e) {
			// The connection was not bound
			Logger.info("GoogleMarketBillingServiceFactory", "unbindService: not bound", e);
		}
	}

	@Override
	public IMarketBillingService getService(IBinder binder) {
		return IMarketBillingService.Stub.asInterface(binder);
	}
}
