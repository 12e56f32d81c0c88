/*
 * Runs in-app credit purchases: it shows a confirmation dialog, encodes the store visit id and
 * chosen item into a developer payload, and asks the billing service for the purchase. Billing
 * replies come back through the inner observer, which reports to analytics and tells the most
 * recent caller callback the outcome. A purchase state change is first stored with the
 * failed-transaction manager, then handed to the purchase processor, which calls back into
 * ackPurchases. The billing service is reference counted: bind and unbind calls share one counter
 * under a lock, the first bind creates the service and the last unbind releases it.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.BasePurchaseObserver;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.BillingServiceBase;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.ObjectPair;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator, PurchaseProcessor.PurchaseAcker {
    /**
     * Registered with the response handler; it writes the outer billingSupported flag and reads
     * the outer onIABComplete callback, so it must be an inner class rather than a static one.
     */
    private final class PurchaseObserver extends BasePurchaseObserver {
        public PurchaseObserver(Context context, IBankAnalyticsManager iBankAnalyticsManager, Handler handler) {
            super(context, iBankAnalyticsManager, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Logger.info(TAG, "onBillingSupported" + supported);
            // Until this callback arrives, isBillingSupported returns the field's default of
            // false.
            billingSupported = supported;
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            ObjectPair itemPayloadPair;
            Logger.info(TAG, "onRequestPurchaseResponse: " + responseCode.toString());
            switch (responseCode) {
                case RESULT_OK:
                    // The payload is the JSON built in onPurchaseItem, so the pair's second
                    // element is expected to be the BankCreditItem that was bought. RESULT_OK does
                    // not notify the callback; success or credit failure arrives later through
                    // onPurchaseStateChanged.
                    itemPayloadPair = payloadTranscoder.decodePayload(request.developerPayload);
                    analytics.reportIapIntentOk((BankCreditItem) itemPayloadPair.second);
                    break;
                case RESULT_USER_CANCELED:
                    itemPayloadPair = payloadTranscoder.decodePayload(request.developerPayload);
                    analytics.reportIapIntentCncl((BankCreditItem) itemPayloadPair.second);
                    // A user cancel is reported both to analytics and to the caller.
                    getOnCompleteOrEmpty().onCancel();
                    break;
                default:
                    // Every other response code is treated as a failure; the payload is not
                    // decoded here.
                    analytics.reportIapIntentShowFail("Response code: " + responseCode.toString());
                    getOnCompleteOrEmpty().onError();
                    break;
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            Logger.info(TAG, "onRestoreTransactionsResponse request" + request.toString());
            Logger.info(TAG, "onRestoreTransactionsResponse response" + responseCode.toString());
        }

        @Override
        public void onPurchaseStateChanged(String data, String signature) {
            Logger.info(TAG, "onPurchaseStateChanged " + data + ":" + signature);
            // Binding here keeps the service alive while the processor acks. Example: bindCount
            // goes 0 to 1 here, 1 to 2 inside ackPurchases, back to 1 there, and 0 at the unbind
            // below, which releases the service.
            bindToBillingService();
            Logger.info(TAG, "handlePurchaseStateChange ");
            // The transaction is recorded before processing is attempted, so a record exists even
            // if tryToProcess does not complete.
            orphanedDataManager.storeFailedTransaction(data, signature, analytics);
            Logger.info(TAG, "handlePurchaseStateChange - " + "acked" + " - processing");
            purchaseProcessor.tryToProcess(data, signature, getOnCompleteOrEmpty());
            Logger.info(TAG, "handlePurchaseStateChange - processed");
            unbindFromBillingService();
        }
    }

    /**
     * Outcome of one purchase request; purchaseItem maps onError and onCreditFail to different
     * bank error codes.
     */
    public interface PurchaseCallback {
        void onSuccess();

        void onError();

        void onCreditFail();

        void onCancel();
    }

    static String TAG = "CreditPurchaseCoordinator";
    private static final long serialVersionUID = -2527319134651997967L;
    private IBankAnalyticsManager analytics;
    private BillingServiceBase billingService = null;
    private boolean billingSupported;
    protected FailedTransactionManager orphanedDataManager;
    /**
     * Only one callback is held; each invokeIAB replaces it, and the observer reads whichever is
     * current when a reply arrives.
     */
    private PurchaseCallback onIABComplete;
    private IMarketBillingServiceFactory serviceFactory = null;
    protected PurchaseProcessor purchaseProcessor;
    private transient Context context = null; // non serializable
    private PayloadTranscoder payloadTranscoder;
    /**
     * Number of outstanding binds; billingService is set while this is above zero and set back to
     * null when it returns to zero.
     */
    private int bindCount = 0;
    private Object bindLock = new Object();
    private PurchaseObserver purchaseObserver;

    /**
     * new Handler() inside registerPurchaseObserver binds to the calling thread's Looper, so this
     * constructor moves registration onto the activity's UI thread and waits for it.
     */
    public CreditPurchaseCoordinator(final Activity activity, final IResponseHandler responseHandler, final IBankAnalyticsManager analytics,
            final IMarketBillingServiceFactory serviceFactory) {
        Logger.info(TAG, "CreditPurchaseCoordinator storeVistsID=" + analytics.getStorVisitId() + ", factory=" + this.serviceFactory);
        initFields(activity, analytics, serviceFactory);
        initOnUiThread(activity, responseHandler, analytics);
    }

    /**
     * Registers on the current thread, so the caller must already be on a thread with a Looper, as
     * the createFromUIThread factory indicates.
     */
    protected CreditPurchaseCoordinator(final Context context, final IResponseHandler responseHandler, final IBankAnalyticsManager analytics,
            final IMarketBillingServiceFactory serviceFactory) {
        Logger.info(TAG, "CreditPurchaseCoordinator storeVistsID=" + analytics.getStorVisitId() + ", factory=" + this.serviceFactory);
        initFields(context, analytics, serviceFactory);
        registerPurchaseObserver(context, responseHandler, analytics);
    }

    private void initFields(final Context context, final IBankAnalyticsManager analytics, final IMarketBillingServiceFactory serviceFactory) {
        this.context = context;
        this.analytics = analytics;
        this.serviceFactory = serviceFactory;
        this.orphanedDataManager = new FailedTransactionManager(context);
        this.purchaseProcessor = new PurchaseProcessor(orphanedDataManager, analytics, this);
        payloadTranscoder = new PayloadTranscoder();
    }

    public static CreditPurchaseCoordinator createFromUIThread(final Context context, final IResponseHandler responseHandler,
            final IBankAnalyticsManager analytics, final IMarketBillingServiceFactory serviceFactory) {
        return new CreditPurchaseCoordinator(context, responseHandler, analytics, serviceFactory);
    }

    // Registers the observer on the UI thread and blocks until that is done.
    private void initOnUiThread(final Activity something, final IResponseHandler responseHandler, final IBankAnalyticsManager analytics) {
        // The single permit is taken up front so the second acquire below blocks until the
        // UI-thread runnable releases it. If this already runs on the UI thread, runOnUiThread
        // executes at once and the permit is back before the wait, so it does not deadlock.
        final Semaphore semaphore = new Semaphore(1, false);
        try {
            semaphore.acquire();
        }
        catch (InterruptedException e) {
            // ignored
        }
        something.runOnUiThread(new Runnable() {
            public void run() {
                registerPurchaseObserver(something, responseHandler, analytics);
                semaphore.release();
            }
        });
        boolean interrupted = true;
        // An interrupt restarts the wait instead of returning before registration has finished.
        while (interrupted) {
            interrupted = false;
            try {
                semaphore.acquire();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
    }

    @Override
    public void purchaseItem(Context context, final BankCreditItem itemListing, final ICreditPurchaseCoordinator.PurchaseListener onComplete) {
        String title = context.getString(Ralnevan.__private.getStringId("purchase_coin_confirm"));
        // Placeholders are replaced by plain text. Example: "Buy __quantity__ for __price__" with
        // value "100" and price "0.99" becomes "Buy 100 for 0.99".
        String message = context.getString(Ralnevan.__private.getStringId("purchase_coin_message")).replace("__quantity__", itemListing.getValue())
                .replace("__price__", itemListing.getPrice());

        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Logger.info(TAG, "onClick");
                // Adapts the internal PurchaseCallback to the caller's listener: onError becomes
                // BANK_ERROR_PURCHASE_FAIL, onCreditFail becomes BANK_ERROR_CREDIT_FAIL.
                onPurchaseItem(itemListing, new PurchaseCallback() {

                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, "invokeIAB called onSuccess");
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onError() {
                        Logger.error(TAG, "invokeIAB called onError");
                        onComplete.onError(new Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL));
                    }

                    @Override
                    public void onCreditFail() {
                        Logger.error(TAG, "invokeIAB called onCreditFail");
                        onComplete.onError(new Error(ErrorMap.BANK_ERROR_CREDIT_FAIL));
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "invokeIAB called onCancel");
                        onComplete.onCancel();
                    }
                });
            }
        };
        DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Declining the dialog cancels without any billing request.
                onComplete.onCancel();
            }
        };
        DialogProviderHolder.getProvider().showConfirmDialog(context, title, message, context.getString(Ralnevan.__private.getStringId("ok")),
                context.getString(Ralnevan.__private.getStringId("cancel")), yesButtonListener, noButtonListener);
    }

    private void onPurchaseItem(BankCreditItem itemListing, PurchaseCallback onComplete) {
        Logger.info(TAG, "onPurchaseItem storVisitId=" + analytics.getStorVisitId());
        // The observer decodes this same payload to recover the item for analytics.
        JSONObject encodePayload = payloadTranscoder.makePayload(analytics.getStorVisitId(), itemListing);
        invokeIAB(itemListing.getSku(), encodePayload.toString(), onComplete);
    }

    public boolean isBillingSupported() {
        return billingSupported;
    }

    public void invokeIAB(String sku, String developerPayload, PurchaseCallback onComplete) {
        // The callback is stored before the request so the observer can find it even if the reply
        // arrives quickly.
        this.onIABComplete = onComplete;
        Logger.info(TAG, "request purchase = " + sku + " developerPayload=" + developerPayload + " onComplete=" + onComplete);
        try {
            billingService.requestPurchase(sku, developerPayload);
        }
        catch (NullPointerException e) {
            analytics.reportIapIntentShowFail("MARKET_TERMS");
            e.printStackTrace();
            onComplete.onError();
        }
        catch (Exception e) {
            analytics.reportIapIntentShowFail("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
            onComplete.onError();
        }
    }

    /**
     * Returns a no-op callback when no purchase has been started through invokeIAB, so observer
     * code can call it without null checks.
     */
    private PurchaseCallback getOnCompleteOrEmpty() {
        if (onIABComplete == null) {
            Logger.info(TAG, "Making empty onComplete");
            return new PurchaseCallback() {
                public void onSuccess() {
                }

                public void onError() {
                }

                public void onCreditFail() {
                }

                public void onCancel() {
                }
            };

        }
        else {
            return this.onIABComplete;
        }
    }

    private void registerPurchaseObserver(Context context, IResponseHandler responseHandler, IBankAnalyticsManager analytics) {
        purchaseObserver = new PurchaseObserver(context, analytics, new Handler());

        responseHandler.register(purchaseObserver);
        Logger.info(TAG, "purchaseObserver registered");
    }

    public void checkOrphanedReceipt() {
        // The processor may call ackPurchases, which binds and unbinds on its own.
        this.purchaseProcessor.processOrphanedReceipts();
    }

    @Override
    public void bindToBillingService() {
        // Only the call that raises the count from 0 to 1 creates the service and checks billing
        // support; nested calls just count.
        synchronized (bindLock) {
            bindCount++;
            if (bindCount == 1) {
                Logger.debug(TAG, "Binding to billing service with factory " + serviceFactory);
                billingService = new RalnevanBillingService(serviceFactory, Ralnevan.__private.getBillingService());
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    /**
     * The given service is used only when no bind is outstanding; otherwise it is ignored but
     * still counted, so the caller must still unbind.
     */
    public void bindToBillingService(BillingServiceBase billingService) {
        synchronized (bindLock) {
            bindCount++;
            if (bindCount == 1) {
                this.billingService = billingService;
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    @Override
    public void bindToBillingService(IMarketBillingServiceFactory marketBillingServiceFactory) {
        synchronized (bindLock) {
            bindCount++;
            if (bindCount == 1) {
                billingService = new RalnevanBillingService(marketBillingServiceFactory, Ralnevan.__private.getBillingService());
                billingService.setContext(context);
                billingService.checkBillingSupported(analytics);
            }
        }
    }

    @Override
    public void unbindFromBillingService() {
        // Each call must match an earlier bind; the call that brings the count to 0 unbinds the
        // service and clears the field.
        synchronized (bindLock) {
            bindCount--;
            if (bindCount == 0) {
                billingService.unbind();
                billingService = null;
            }
        }
    }

    @Override
    public void ackPurchases(String data, boolean canceled, boolean containsValidPurchases) {
        Logger.error(TAG, "BillingService: " + billingService + ", acking " + data + ", analytics: " + analytics);
        bindToBillingService();

        billingService.sendOrderProcessedAck(data, containsValidPurchases, analytics, canceled);

        unbindFromBillingService();
    }
}
