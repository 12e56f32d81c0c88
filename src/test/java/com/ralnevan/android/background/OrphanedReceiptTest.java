/*
 * Stores three receipts before login and checks how each one ends. PaidBilling is put into
 * Ralnevan.__private's static billingServiceFactory field after the app starts and before
 * registering. It binds and unbinds through the real store factory, but every request goes to
 * itself. It records the notification ids of each confirm request in a static list. After
 * register, the test checks that the user was credited once and that only the coins_999 receipt
 * remains stored. It also checks that exactly the credited and the unsigned receipts were
 * confirmed.
 */
package com.ralnevan.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.FailedTransactionManager;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * After the login, the receipts kept from earlier purchases go to the bank: one is credited,
 * acknowledged to the store and removed; one the bank finds invalid is acknowledged and dropped; one
 * for a product the bank does not sell is kept for the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class OrphanedReceiptTest {

    /** The store's billing service as a paid one: it takes every request and keeps the confirmed ids. */
    static final class PaidBilling implements IMarketBillingServiceFactory, IMarketBillingService {
        /**
         * Static, so confirmations from every instance in the JVM land here; the test sorts it and
         * compares it as a whole.
         */
        static final List<String> confirmed = new ArrayList<String>();
        /**
         * Only binding goes through the store; requests never reach it, because getService hands
         * back this object.
         */
        private final GoogleMarketBillingServiceFactory store = new GoogleMarketBillingServiceFactory();

        @Override
        public boolean bindService(Context context, ServiceConnection connection) {
            return store.bindService(context, connection);
        }

        @Override
        public void unbindService(Context context, ServiceConnection connection) {
            store.unbindService(context, connection);
        }

        @Override
        public IMarketBillingService getService(IBinder binder) {
            return this;
        }

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            // Only confirm requests are recorded; every request, confirm or not, gets the same
            // answer.
            if (Consts.METHOD_CONFIRM_NOTIFICATIONS.equals(request.getString(Consts.BILLING_REQUEST_METHOD))) {
                confirmed.addAll(Arrays.asList(request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)));
            }
            Bundle response = new Bundle();
            // Response code 0 with request id 1 is returned for every request, which is what makes
            // the service act paid.
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, 1);
            return response;
        }
    }

    /**
     * Each receipt has one order whose notification id is "n-" plus the order and whose token is
     * "t-" plus it; for order "o5" the notification id is "n-o5".
     */
    private static String receipt(String product, String order) {
        return "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n-" + order + "\",\"orderId\":\"" + order
                + "\",\"packageName\":\"com.ralnevan.ww.a819.d2_android\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t-" + order + "\"}]}";
    }

    @Test
    public void keptReceiptsAreCreditedDroppedOrKeptAfterLogin() throws Exception {
        Player p = new Player();
        ReflectionHelpers.setStaticField(Ralnevan.__private.class, "billingServiceFactory", new PaidBilling());
        // nanoTime makes the order id unique per run, so the creditedOrders check cannot pass on
        // an order credited earlier.
        String order = "o" + System.nanoTime();
        FailedTransactionManager kept = new FailedTransactionManager(p.device.app());
        kept.storeFailedTransaction(receipt("coins_100", order), "signed", BankAnalytics.getInstance().create(true, true));
        // The empty second argument stores this receipt without the "signed" value the other two
        // carry.
        kept.storeFailedTransaction(receipt("coins_100", order + "-unsigned"), "", BankAnalytics.getInstance().create(true, true));
        kept.storeFailedTransaction(receipt("coins_999", order + "-unsold"), "signed", BankAnalytics.getInstance().create(true, true));

        p.register();
        synchronized (p.state) {
            // Only the signed coins_100 receipt is expected to be credited, which leaves the
            // balance at 200.
            assertEquals(200, p.user().balance);
            assertTrue(p.state.creditedOrders.contains(order));
        }
        // The stored receipts are the keys of this preferences file; only the coins_999 one should
        // be left.
        assertEquals(Arrays.asList(receipt("coins_999", order + "-unsold")), new ArrayList<String>(
                p.device.app().getSharedPreferences("RalnevanWWNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().keySet()));
        // Sorted with natural ordering because the confirmations need not arrive in a fixed order;
        // "n-o…" sorts before "n-o…-unsigned", its own prefix.
        PaidBilling.confirmed.sort(null);
        assertEquals(Arrays.asList("n-" + order, "n-" + order + "-unsigned"), PaidBilling.confirmed);
    }
}
