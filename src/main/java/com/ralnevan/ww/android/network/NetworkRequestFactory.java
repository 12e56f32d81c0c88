package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * Creates the NetworkRequests the SDK sends its calls through; a different factory can be
 * installed in place of the default one.
 */
public interface NetworkRequestFactory {
    NetworkRequest create(Credentials credentials, CookieStore cookies, String sessionId, String urlPath, String appKey,
        String appVersion, String sdkVersion);
}
