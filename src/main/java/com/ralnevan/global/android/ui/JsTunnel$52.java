package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the forgot-password request result for an email.
 */
final class JsTunnel$52
implements Ralnevan.__private.IForgotPasswordForEmailCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$52(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        // Only status and error go back; the callback key is looked up from args at completion,
        // defaulting to "-1".
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
