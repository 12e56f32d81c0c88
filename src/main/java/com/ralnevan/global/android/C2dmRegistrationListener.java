/*
 * Login listener that registers this device's push token through DeviceTokenRegistrar after each
 * successful login. Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.c2dm.DeviceTokenRegistrar;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import org.apache.http.client.CookieStore;

class C2dmRegistrationListener implements SocialAuth.AuthListener {
    @Override
    public void onError(Error error) {
        //do nothing
    }

    @Override
    public void onCancel() {
        //do nothing
    }

    @Override
    public void onSuccess(SessionData sessionData, Credentials cred,
                  CookieStore cookies) {
        // Uses the SDK's stored context, which stays null until initializeWithContext or
        // setContext sets it.
        DeviceTokenRegistrar.register(Ralnevan.__private.getContext());
    }
}
