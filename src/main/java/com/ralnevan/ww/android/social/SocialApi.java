/*
 * Sends a CPI ping. A version-1 client from the given NetworkRequest is pointed at the CPI URL and
 * POSTs the action, offer id, user id and source as a form, and the outcome goes to the
 * PingCallback. When no client can be made, the callback gets a NO_CONSUMER_KEY error at once and
 * no request is sent.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

/**
 * Social server calls that report user actions on offers.
 */
public final class SocialApi {

    public interface PingCallback {
        void onPingComplete(SimpleAPIStatus status, Error error);
    }

    private SocialApi() {
    }

    /**
     * Tells the server that a CPI offer was displayed, clicked or dismissed.
     *
     * @param action "display", "click" or "dismiss"
     * @param sourceTag where the offer was shown, e.g. "startup"
     */
    public static void sendCpiPing(NetworkRequest networkRequest, String socialHost, String appKey, String action,
        String cpiId, String userId, String sourceTag, final PingCallback callback) {
        ApiClient client;
        try {
            // Version 1 is the social API; it throws when the credentials cannot sign its calls.
            client = networkRequest.createClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onPingComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_CONSUMER_KEY, e));
            return;
        }
        client.setUrl(UrlBuilder.cpiUrl(socialHost, appKey));
        // The fields are sent in the order they are put here.
        FormParams params = new FormParams();
        params.put("action", action);
        params.put("cpi_id", cpiId);
        params.put("user_id", userId);
        params.put("source", sourceTag);
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(params);
        client.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onUnexpectedObject(JSONObject response) {
                // The answer's content is not read; any JSON object answer counts as success.
                callback.onPingComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                // The handler's Error is passed on unchanged, with error status.
                callback.onPingComplete(SimpleAPIStatus.error, e);
            }
        });
    }
}
