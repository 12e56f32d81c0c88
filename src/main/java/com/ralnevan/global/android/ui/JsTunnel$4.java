package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the outcome of linking the current user to the current Facebook account.
 */
final class JsTunnel$4
implements Ralnevan.__private.ILinkCurrentUserToCurrentFacebookAccountCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$4(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        // Two values, status then error, followed by the quoted callback key taken from args at
        // callbackIndex.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
