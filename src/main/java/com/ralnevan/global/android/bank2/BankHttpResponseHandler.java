package com.ralnevan.global.android.bank2;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

/**
 * JSON handler for calls to the bank server. It keeps the client and the request it answers, so
 * a subclass can send the same request again.
 */
public abstract class BankHttpResponseHandler extends JsonHttpResponseHandler {

    protected final ApiClient client;

    protected final HttpRequest request;

    public BankHttpResponseHandler(ApiClient client, HttpRequest request) {
        super();
        this.client = client;
        this.request = request;
    }

    /**
     * Creates a bank client (version 2) whose base URL is the bank server of the current server
     * mode, "https://<bank server>/1/<app key>/", as Inventory.getItem does. It throws when the
     * session has no credentials for the bank, e.g. before login.
     */
    public static ApiClient createBankClient() throws InvalidCredentialsConfigurationException {
        final ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().createClient(2);
        client.setBaseUrl(UrlBuilder.emptyPathUrl(Ralnevan.__private.getConsumerSecret(), Ralnevan.getInstance().getAppKey()));
        return client;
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
