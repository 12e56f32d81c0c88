/*
 * Stand-in for the store's in-app billing service (version 2), the binder interface
 * com.android.vending.billing.IMarketBillingService that the app's billing client binds through
 * the action "com.android.vending.billing.MarketBillingService.BIND". Not the vendor's code: it is
 * written from this project's callers, with only the members they call.
 *
 * It answers every request as unpaid: billing is reported supported, a purchase request is
 * answered "user canceled" with no checkout page, and nothing is ever bought, so there is no
 * purchase information and no notification to confirm.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {

        /**
         * Whatever binder the store hands over, the app talks to the unpaid stand-in.
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            return new Unpaid();
        }
    }

    final class Unpaid implements IMarketBillingService {
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_DEVELOPER_ERROR = 5;
        private static final long NO_REQUEST_ID = -1;

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            final String method = request.getString("BILLING_REQUEST");
            final Bundle response = new Bundle();
            response.putLong("REQUEST_ID", NO_REQUEST_ID);
            if ("CHECK_BILLING_SUPPORTED".equals(method)) {
                response.putInt("RESPONSE_CODE", RESULT_OK);
            } else if ("REQUEST_PURCHASE".equals(method)) {
                // The user never pays.
                response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            } else if ("GET_PURCHASE_INFORMATION".equals(method) || "CONFIRM_NOTIFICATIONS".equals(method)) {
                // Nothing was bought, so there is nothing to report or confirm.
                response.putInt("RESPONSE_CODE", RESULT_OK);
            } else {
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            }
            return response;
        }
    }
}
