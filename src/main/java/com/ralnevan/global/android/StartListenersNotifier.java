/*
 * Login listener that, after each successful login, calls onBackPressed on every listener added
 * through addStartListener. Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import org.apache.http.client.CookieStore;

class StartListenersNotifier implements SocialAuth.AuthListener {
    @Override
    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
        // startListeners is a CopyOnWriteArrayList, so this loop walks a snapshot, and listeners
        // added or removed meanwhile do not disturb it.
        for (ActivityLifeCycleListener listener : Ralnevan.__private.startListeners) {
            listener.onBackPressed();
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
