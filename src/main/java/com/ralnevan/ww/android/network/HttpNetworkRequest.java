package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * Creates ApiClients that send HTTP requests with the given credentials and cookies, and with the
 * analytics session id, app key, app version and SDK version as headers. A non-null urlPath is the
 * clients' initial base URL.
 */
public class HttpNetworkRequest implements NetworkRequest {
    private final Credentials credentials;
    private final CookieStore cookies;
    private final String urlPath;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpNetworkRequest(Credentials credentials, CookieStore cookies, String sessionId, String urlPath, String appKey,
        String appVersion, String sdkVersion) {
        this.credentials = credentials;
        this.cookies = cookies;
        this.urlPath = urlPath;
        headers.put("X-Session-Id", sessionId);
        headers.put("X-App-Key", appKey);
        headers.put("X-App-Version", appVersion);
        headers.put("X-Sdk-Version", sdkVersion);
    }

    /**
     * Version 1 needs the consumer key and secret; version 2 needs the OAuth2 token.
     */
    @Override
    public ApiClient createClient(int version) throws InvalidCredentialsConfigurationException {
        if (credentials == null) {
            throw new InvalidCredentialsConfigurationException("No credentials");
        }
        if (version == 1) {
            if (isEmpty(credentials.getConsumerKey()) || isEmpty(credentials.getConsumerSecret())) {
                throw new InvalidCredentialsConfigurationException("No consumer key or secret");
            }
        } else if (version == 2) {
            if (isEmpty(credentials.getOAuth2Token())) {
                throw new InvalidCredentialsConfigurationException("No OAuth2 token");
            }
        } else {
            throw new InvalidCredentialsConfigurationException("Unsupported API version: " + version);
        }
        ApiClient client = new ApiClient(version, credentials, cookies, headers);
        if (urlPath != null) {
            client.setBaseUrl(urlPath);
        }
        return client;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
