/*
 * Login listener that queues the system messages delivered with the login response. It then calls
 * fetchSystemMessages, which fetches, parses and queues the server's current messages as well.
 * Errors and cancels are ignored.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;

import java.util.List;

import org.apache.http.client.CookieStore;

class SystemMessageEnqueuer implements SocialAuth.AuthListener {
    @Override
    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
        // Get the generic system messages from the session data, and queue them up.
        List<SystemMessage> systemMessages = sessionData.systemMessages;
        try {
            // systemMessages must be non-null. An interrupt stops queuing the remaining messages
            // and restores the interrupt flag, and the fetch below still runs.
            for (SystemMessage message : systemMessages) {
                MessageQueueController.getInstance().enqueue(
                    Ralnevan.__private.hostActivity, message);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Load the current message queue.
        Ralnevan.__private.fetchSystemMessages();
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
