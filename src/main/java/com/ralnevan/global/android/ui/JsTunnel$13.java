package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays a page of blacklisted users together with its paging values.
 */
final class JsTunnel$13
implements Blacklist.__private.ICheckBlacklist2Callback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$13(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<User> list, int startIndex, int totalCount) {
        // The ints go in as bare JSON numbers, e.g. startIndex 20 and totalCount 57 yield [status,
        // error, users, 20, 57].
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.usersToJson(list) + ", " + startIndex + ", " + totalCount + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
