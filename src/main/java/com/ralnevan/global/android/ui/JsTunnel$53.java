package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays a login with Facebook.
 */
final class JsTunnel$53
implements Ralnevan.__private.ILoginToRalnevanWithFacebookCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$53(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(Ralnevan.__private.RalnevanFacebookLoginStatus ralnevanFacebookLoginStatus, com.ralnevan.global.android.lang.Error error, List<String> list, User user) {
        // The ordinal depends on declaration order: the third constant is sent as 2, and a null
        // status becomes the JSON literal null. Reordering the enum changes what is sent.
        String statusJson = ralnevanFacebookLoginStatus == null ? null : String.valueOf(ralnevanFacebookLoginStatus.ordinal());
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + statusJson + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.stringsToJson(list) + ", " + JsTunnel.userToJson(user) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
