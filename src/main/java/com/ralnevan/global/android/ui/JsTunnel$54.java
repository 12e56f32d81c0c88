package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays registration with Facebook, sending the user as the third value.
 */
final class JsTunnel$54
implements Ralnevan.__private.IRegisterUserWithFacebookCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$54(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
        // The shape is [status, error, user]; the callback key is quoted and defaults to "-1" when
        // args has no value at callbackIndex.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.userToJson(user) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
