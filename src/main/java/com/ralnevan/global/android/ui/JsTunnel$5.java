package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays creation of a transaction for an item.
 */
final class JsTunnel$5
implements Debit.ICreateTransactionForItemCallback {
    final RalnevanWebView webView;
    final JSONArray args;
    final int callbackIndex;

    JsTunnel$5(RalnevanWebView webView, JSONArray args, int callbackIndex) {
        this.webView = webView;
        this.args = args;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public final void onComplete(CancelableAPIStatus cancelableAPIStatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        // The status is cancelable here, so cancelableStatusToJson is used; values are [status,
        // error, transaction], then the quoted callback key.
        JsTunnelResponder.sendResponse(this.webView, "{\"parameterValues\": [" + JsTunnel.cancelableStatusToJson(cancelableAPIStatus) + ", " + JsTunnel.errorToJson(error) + ", " + JsTunnel.transactionToJson(transaction) + "]," + "\"callback\": " + JSONObject.quote(this.args.optString(this.callbackIndex, "-1")) + "}");
    }
}
