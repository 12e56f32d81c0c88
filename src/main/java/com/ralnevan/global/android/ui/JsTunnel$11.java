package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays an Inventory item lookup to the web view.
 */
final class JsTunnel$11
implements Inventory.IGetItemCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$11(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, ItemData itemData) {
        String statusJson = JsTunnel.simpleStatusToJson(status);
        String errorJson = JsTunnel.errorToJson(error);
        // A null item is concatenated as the text null, a valid JSON literal, so the array still
        // has three entries.
        String itemJson = itemData == null ? null : itemData.toJsonStringForTunnel();
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + statusJson + ", " + errorJson + ", " + itemJson + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
