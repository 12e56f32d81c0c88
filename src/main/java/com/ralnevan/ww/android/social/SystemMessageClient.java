/*
 * Fetches the current user's pending updates with one GET to the URL built from socialHost and
 * appKey, and reports the outcome to a Callback. A JSON array response is passed on as success. A
 * reported error, or a client that cannot be created because of a credentials configuration
 * problem, gives error with null updates.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the current user's pending updates (system messages and CPI offers) from the social
 * server's user_updates endpoint.
 */
public final class SystemMessageClient {

    private static final String TAG = "SystemMessageClient";

    public interface Callback {
        /**
         * @param status success when the server answered with the list of updates
         * @param updates the updates, each {"key": ..., "data": {...}}; null unless status is success
         */
        void onResult(SimpleAPIStatus status, JSONArray updates);
    }

    /**
     * Not instantiable; the class is used only through the static fetch.
     */
    private SystemMessageClient() {
    }

    public static void fetch(NetworkRequest networkRequest, String socialHost, String appKey, final Callback callback) {
        ApiClient client;
        try {
            // With an invalid credentials configuration no request is sent, and the callback hears
            // of the failure on the calling thread before fetch returns.
            client = networkRequest.createClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.warn(TAG, "Cannot fetch user updates", e);
            callback.onResult(SimpleAPIStatus.error, null);
            return;
        }
        client.setUrl(UrlBuilder.userUpdatesUrl(socialHost, appKey));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        client.send(request, new JsonHttpResponseHandler() {
            // The endpoint answers with a top-level JSON array, which this handler receives
            // through onUnexpectedArray; that override is the only place here that reports
            // success.
            @Override
            public void onUnexpectedArray(JSONArray response) {
                callback.onResult(SimpleAPIStatus.success, response);
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                Logger.warn(TAG, "Fetching user updates failed", e);
                callback.onResult(SimpleAPIStatus.error, null);
            }
        });
    }
}
