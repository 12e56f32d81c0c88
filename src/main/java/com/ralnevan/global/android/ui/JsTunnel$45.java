package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays a username and password login result; no credentials are echoed back, only status and
 * error.
 */
final class JsTunnel$45
implements Ralnevan.__private.ILoginWithUsernameAndPasswordCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$45(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        // The callback key falls back to "-1" when args has no value at callbackIndex.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
