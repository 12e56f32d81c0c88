/*
 * Receives the local broadcast sent when the login web activity finishes, and turns its string
 * payload into one call on the caller's login handler. openLoginDialogWithParams creates one
 * receiver per launch, gives it a random response id and registers it on the shared
 * LocalBroadcastManager. Broadcasts carrying any other id are ignored. On a match the receiver
 * clears the two login flags in Ralnevan.__private and unregisters itself, so each receiver
 * handles at most one result.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.ArrayList;

class LoginResultReceiver extends BroadcastReceiver {
    /**
     * The id generated for one launch. Only a broadcast whose "responseId" extra equals it is
     * handled, and a missing extra never matches.
     */
    final String responseId;
    final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler;

    LoginResultReceiver(String responseId, IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
        super();
        this.responseId = responseId;
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String resultId = intent.getStringExtra("responseId");
        if (resultId != null && resultId.equals(this.responseId)) {
            Logger.verbose("Ralnevan", "Received broadcast result.");
            ArrayList<String> array = intent.getStringArrayListExtra("array");
            Ralnevan.__private.loginInProgress.set(false);
            DismissableAPIStatus result;
            // The first entry is the ordinal of a DismissableAPIStatus as text. A null or empty
            // array gives -1, which becomes dismiss and ends in handler.onCancel().
            int ordinal = (array != null && array.size() > 0) ? Integer.parseInt(array.get(0)) : -1;
            result = ordinal != -1 ?
                DismissableAPIStatus.values()[ordinal] : DismissableAPIStatus.dismiss;
            switch (result) {
            case success:
                Logger.verbose("Ralnevan", "Success!");
                // Fire off a fetch of the user now.
                Ralnevan.__private.fetchCurrentUser(this.handler);
                break;
            case dismiss:
                Logger.verbose("Ralnevan", "Dismiss!");
                this.handler.onCancel();
                break;
            case error:
                // array[1] and array[2] are the error code and description. The code must be
                // integer text for ServerError; without one, the error is an unknown error.
                String errorCode = array != null && array.size() > 1 ? array.get(1)
                    : String.valueOf(ErrorMap.UNKNOWN_ERROR.getCode());
                String errorDescription = array != null && array.size() > 2 ? array.get(2)
                    : "(none given)";
                Logger.verbose("Ralnevan", "Failure!");
                Logger.verbose("Ralnevan", "   Error code: " + errorCode);
                Logger.verbose("Ralnevan", "   Error desc: " + errorDescription);
                this.handler.onError(new ServerError(Integer.parseInt(errorCode), errorDescription));
                break;
            }
            // Runs after any status, including one no case handles, so a new login activity can
            // open afterwards. loginInProgress was already cleared above.
            Ralnevan.__private.loginActivityOpen.set(false);
            // Unregister ourselves, we're done.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
