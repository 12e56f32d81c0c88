package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays Appdata entries as two separate string arrays, keys then values, at parameterValues
 * positions 2 and 3 counting from 0.
 */
final class JsTunnel$12
implements Appdata.__private.IGetEntriesAsListsCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$12(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keys, List<String> values) {
        // Swapping the two stringsToJson calls swaps which array sits at each position.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.simpleStatusToJson(status) + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.stringsToJson(keys) + ", " + JsTunnel.stringsToJson(values) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
