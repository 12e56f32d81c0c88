/*
 * Asks the platform whether a text contains a forbidden word and hands the verdict to a callback.
 * checkProfanity turns away null or empty text at once. Otherwise it posts the text as the form
 * field "text" and maps the JSON reply. A reply with a "valid" key gives success and that flag. A
 * reply without the key, a request error, or an Error thrown while preparing the request gives
 * error status with valid false.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

/**
 * Checks text against the platform's list of forbidden words.
 */
public final class Profanity extends CommonAPIBase {

    private static final String TAG = "Profanity";

    private Profanity() {
    }

    public interface ICheckProfanityCallback {
        void onComplete(SimpleAPIStatus status, Error error, boolean valid);
    }

    /**
     * The callback gets valid = true when the text holds no forbidden word.
     */
    public static void checkProfanity(String text, final ICheckProfanityCallback callback) {
        // Both null and "" end here before any request is made, so the callback runs on the
        // caller's thread with MISSING_DATA.
        if (text == null || text.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), false);
            return;
        }
        try {
            checkInitialized();
            FormParams form = new FormParams();
            form.put("text", text);
            send("POST", UrlBuilder.ngwordUrl(socialHost(), appKey()), null, form, new JsonHttpResponseHandler() {
                @Override
                public void onUnexpectedObject(JSONObject response) {
                    // A reply without the key counts as unexpected rather than as false, so a
                    // malformed answer is never reported as a verdict.
                    if (!response.has("valid")) {
                        Logger.error(TAG, "Unexpected profanity answer: " + response);
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), false);
                        return;
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, response.optBoolean("valid"));
                }

                @Override
                public void onError(Error e, JSONObject responseData) {
                    callback.onComplete(SimpleAPIStatus.error, e, false);
                }
            });
        } catch (Error e) {
            // An Error thrown by the initialization check or while building and sending the
            // request comes through the same callback as a server failure would, always with valid
            // false.
            callback.onComplete(SimpleAPIStatus.error, e, false);
        }
    }
}
