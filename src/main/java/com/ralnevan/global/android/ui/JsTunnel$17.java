package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the Facebook share dialog result; the callback receives a CancelableAPIStatus, so the
 * cancelable converter is used, not the simple one.
 */
final class JsTunnel$17
implements FacebookSession.IShowShareDialogCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$17(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(CancelableAPIStatus cancelableAPIStatus, com.ralnevan.global.android.lang.Error error) {
        // Two entries: [cancelableStatus, error].
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.cancelableStatusToJson(cancelableAPIStatus) + ", " + JsTunnel.errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
