package com.ralnevan.global.android.bank2;

import com.ralnevan.global.android.Ralnevan;

/**
 * Builds the absolute URLs of the SDK's web pages (login and registration page), which the
 * platform's web server serves over https under "webview/" on the social server host of the
 * current ServerMode.
 */
public final class WebviewUrlBuilder
{
    private WebviewUrlBuilder()
    {
    }

    /**
     * For example "registration.html?mode=signup" on host 127.0.0.1:8443 gives
     * "https://127.0.0.1:8443/webview/registration.html?mode=signup". The SDK must be configured,
     * since the host comes from its ServerMode.
     */
    public static String build(String pageAndQuery)
    {
        return "https://" + Ralnevan.getInstance().getServerMode().getSocialServerUrl() + "/webview/"
            + pageAndQuery;
    }
}
