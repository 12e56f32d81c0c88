package com.ralnevan.global.android.bank2;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

/**
 * JSON handler for calls to the bank server.
 */
public abstract class BankHttpResponseHandler extends JsonHttpResponseHandler {

    protected BankHttpResponseHandler() {
        super();
    }

    /**
     * Sends the request through a bank client (version 2) whose base URL is the bank server of the
     * current server mode, "https://<bank server>/1/<app key>/", as Inventory.getItem does. When
     * the session has no credentials for the bank, e.g. before login, the handler's onError gets
     * NO_CONSUMER_KEY at once.
     */
    public static void send(HttpRequest request, BankHttpResponseHandler handler) {
        final ApiClient client;
        try {
            client = Ralnevan.__private.createDefaultNetworkRequest().createClient(2);
        }
        catch (final InvalidCredentialsConfigurationException e) {
            Logger.info("BankHttpResponseHandler", "no bank credentials for " + request.getPath(), e);
            handler.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e), new JSONObject());
            return;
        }
        client.setBaseUrl(UrlBuilder.emptyPathUrl(Ralnevan.__private.getBankServerUrl(), Ralnevan.getInstance().getAppKey()));
        client.send(request, handler);
    }

    /**
     * Builds a request with the given method and path (relative to the bank base URL).
     */
    public static HttpRequest createRequest(String method, String path) {
        final HttpRequest req = new HttpRequest();
        req.setMethod(method);
        req.setPath(path);
        return req;
    }
}
