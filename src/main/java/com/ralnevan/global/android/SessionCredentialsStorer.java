/*
 * Login listener that stores the new credentials, user and cookie store in the shared Session,
 * which createNetworkRequest and isLoggedIn read. Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import org.apache.http.client.CookieStore;

class SessionCredentialsStorer implements SocialAuth.AuthListener {
    @Override
    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
        // Before setup has started nothing is stored and a localized message is logged. The
        // Session receives cred.clone() rather than cred itself.
        if (Ralnevan.isInitialized()) {
            Credentials clonedCred = (Credentials)cred.clone();
            Ralnevan.__private.getSession().update(clonedCred, sessionData.user, cookies);
        } else {
            Logger.error("Ralnevan", Ralnevan.__private.getString(Ralnevan.__private.getStringId("cannot_insert_cred_and_user_data")));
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
