package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays the Facebook friends list.
 */
final class JsTunnel$19
implements FacebookSession.IGetFriendsCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$19(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<FacebookUser> list) {
        // Each element is a FacebookUser, so facebookUsersToJson is used rather than usersToJson;
        // values are [status, error, friends], and the quoted key is always a JSON string.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.facebookUsersToJson(list) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
