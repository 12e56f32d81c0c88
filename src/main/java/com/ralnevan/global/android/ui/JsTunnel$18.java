package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the Facebook invite dialog result, typed as CancelableAPIStatus, so
 * cancelableStatusToJson is the converter that fits.
 */
final class JsTunnel$18
implements FacebookSession.IShowInviteDialogCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$18(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(CancelableAPIStatus cancelableAPIStatus, com.ralnevan.global.android.lang.Error error) {
        // Same shape as the share dialog response: two values, then the quoted callback key.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.cancelableStatusToJson(cancelableAPIStatus) + ", " + JsTunnel.errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
