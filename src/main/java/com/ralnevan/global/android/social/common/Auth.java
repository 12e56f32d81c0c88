/*
 * Sends a request token to the OAuth authorize endpoint on the social server and hands the
 * verifier from the answer to the caller's handler. Argument, initialization and network failures
 * all end in handler.onError; only an answer carrying a non-empty "oauth_verifier" reaches
 * onComplete.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

/**
 * OAuth authorization on behalf of the logged-in user.
 */
public final class Auth extends CommonAPIBase {

    private static final String TAG = "Auth";

    private Auth() {
    }

    /**
     * Has the logged-in user authorize a request token a third party (e.g. the game server)
     * obtained. The handler gets the verifier that goes back to that party with the token.
     */
    public static void authorizeToken(String token, final OnAuthorizeTokenResponseHandler handler) {
        // A null or empty token fails with MISSING_DATA at once, without checking initialization.
        if (token == null || token.length() == 0) {
            handler.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            checkInitialized();
            FormParams form = new FormParams();
            form.put("oauth_token", token);
            send("POST", UrlBuilder.oauthAuthorizeUrl(socialHost(), appKey()), null, form,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        // The verifier is read from the top level of the answer, not from an
                        // "entry" object; a missing member reads as "", which counts as an
                        // unexpected answer.
                        String verifier = response.optString("oauth_verifier");
                        if (verifier.length() == 0) {
                            Logger.error(TAG, "authorizeToken: no verifier in " + response);
                            handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                        } else {
                            handler.onComplete(verifier);
                        }
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        // Only the error is passed on; the response body is dropped.
                        handler.onError(e);
                    }
                });
        } catch (Error e) {
            // Thrown by the initialization check or when the session has no usable credentials.
            handler.onError(e);
        }
    }
}
