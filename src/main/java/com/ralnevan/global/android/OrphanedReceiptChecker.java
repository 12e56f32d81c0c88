/*
 * Login listener that runs two steps after each successful login. It checks for an unfinished
 * purchase receipt through a new CreditPurchaseCoordinator, then asks the default analytics
 * session to resend requests that failed before. Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import org.apache.http.client.CookieStore;

class OrphanedReceiptChecker implements SocialAuth.AuthListener {
    @Override
    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
        // With no host activity (initialize sets one) the receipt check is skipped, but the retry
        // below still runs.
        if (Ralnevan.__private.hostActivity != null) {
            // A fresh coordinator is built on every login, with a new GoogleResponseHandler and a
            // BankAnalytics instance created with both flags true.
            new CreditPurchaseCoordinator(
                    Ralnevan.__private.hostActivity,
                    new GoogleResponseHandler(),
                    BankAnalytics.getInstance().create(true, true),
                    null).checkOrphanedReceipt();
        }

        Logger.info("Ralnevan", "Retrying previously failed requests");
        try {
            // Uses the factory's default session, not the "Ralnevan" session from configure.
            // Failures are only logged.
            Ralnevan.__private.eventReporterSessionFactory.getDefaultSession().retryFailedRequests();
        } catch (IEventReporter.EventReportException e) {
            Logger.info("Ralnevan", "Exception while retrying failed requests", e);
        }
    }

    @Override
    public void onError(Error error) {
        // Do nothing.
    }

    @Override
    public void onCancel() {
        // Do nothing.
    }
}
