package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays Facebook session validity; this callback has no error parameter.
 */
final class JsTunnel$15
implements FacebookSession.IIsSessionValidCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$15(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, boolean valid) {
        // So parameterValues has two entries, status then the bare boolean, e.g. [status, false].
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + valid + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
