/*
 * Login listener that tags later analytics with the logged-in user's numeric id and nickname.
 * Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import org.apache.http.client.CookieStore;

class EventReporterUserIdSetter implements SocialAuth.AuthListener {
    @Override
    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
        // Like EventReporterFlushListener, does nothing while the factory is not configured.
        if (sessionData.user != null && Ralnevan.__private.eventReporterSessionFactory != null) {
            // The id must be decimal text, so "42" gives 42L. Any other text makes Long.parseLong
            // throw NumberFormatException out of this callback.
            Long userId = Long.parseLong(sessionData.user.getId());
            Ralnevan.__private.eventReporterSessionFactory.setUser(userId, sessionData.user.getNickname());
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
