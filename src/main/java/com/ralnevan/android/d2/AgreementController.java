/*
 * Decides whether a new agreement notice must be shown and shows it. checkAgreement reads the
 * previously stored version from shared preferences, fetches the current agreement over HTTP and
 * builds its version as start_date:notice_url; a mismatch reports isNeeded with the URL and that
 * version. showAgreementView then loads the notice in the game web view with the version and
 * session id in its query. No code here writes the preference, so the stored version changes only
 * if other code saves it under the same key.
 */
package com.ralnevan.android.d2;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementController {

    /**
     * Used both as the preference key for the stored version and as the query parameter name sent
     * to the agreement page.
     */
    public static final String PREF_AGREEMENT_VERSION_PARAM = "agreementVersion";

    private final WebGameFrameworkActivity activity;

    private final AsyncHttpClient client;

    public AgreementController(WebGameFrameworkActivity activity) {
        this.activity = activity;
        this.client = new AsyncHttpClient();
    }

    /**
     * Each checkAgreement call ends in one of these three methods.
     */
    public interface OnCheckAgreementComplete {

        void isNeeded(String url, String agreementVersion);

        void isNotNeeded();

        void onError(Throwable error);

    }

    public void checkAgreement(final OnCheckAgreementComplete onCheckAgreementComplete) {
        // Read before the request starts, so the callback compares against the value at call time;
        // null when nothing is stored, which never equals a built version.
        final String previousVersion = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE).getString(
                PREF_AGREEMENT_VERSION_PARAM, null);

        // The client is a field, so the user agent set here also applies to any later request
        // through it.
        client.setUserAgent(activity.getGameViewController().getWebView().getSettings().getUserAgentString());
        this.client.get(GameUtil.getRealURL("_api/_get_agreement"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObj = new JSONObject(content);
                    jsonObj = jsonObj.optJSONObject("agreement");
                    // A response without an agreement object counts as nothing to accept, not as
                    // an error.
                    if (jsonObj != null) {
                        String url = jsonObj.optString("notice_url");
                        String startDate = jsonObj.optString("start_date");
                        // optString yields empty strings for absent keys, so a response missing
                        // both fields still gives the version ":".
                        String agreementVersion = createAgreementValue(url, startDate);

                        if (agreementVersion.equals(previousVersion)) {
                            onCheckAgreementComplete.isNotNeeded();
                        }
                        else {
                            onCheckAgreementComplete.isNeeded(url, agreementVersion);
                        }
                    }
                    else {
                        onCheckAgreementComplete.isNotNeeded();
                    }
                } catch (JSONException e) {
                    // Only malformed JSON reaches onError here; HTTP failures arrive through
                    // onFailure.
                    onCheckAgreementComplete.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                onCheckAgreementComplete.onError(error);
            }
        });
    }

    private String createAgreementValue(String url, String startDate) {
       // String.valueOf turns a null start date into the text null instead of throwing; e.g. start
       // date s and URL u give s:u.
       return new StringBuilder(String.valueOf(startDate))
               .append(":")
               .append(url)
               .toString();
    }

    /**
     * Appends the encoded version and session id as a query string, e.g. url u, version v, session s
     * give u?agreementVersion=v&session_id=s ("&" in place of "?" after a query), then resolves it.
     */
    public void showAgreementView(String url, String agreementVersion, String sessionId) {
        url = new StringBuilder(String.valueOf(url))
                .append(String.valueOf(url).contains("?") ? "&" : "?")
                .append(PREF_AGREEMENT_VERSION_PARAM).append("=").append(Uri.encode(agreementVersion))
                .append("&").append("session_id").append("=").append(Uri.encode(sessionId))
                .toString();

        activity.getGameViewController().loadURL(GameUtil.getRealURL(url));
        activity.getGameViewController().show();
    }

}
