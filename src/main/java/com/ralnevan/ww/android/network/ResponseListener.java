package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.logging.Logger;

/**
 * Receives the outcome of a request sent through a RequestClient: onSuccess with the body of a 2xx
 * response, onFailure with the body of any other response (null when no response arrived), then
 * onFinish. Unless overridden, both onFailure forms hand the failure to onError.
 */
public abstract class ResponseListener {

    public ResponseListener() {
    }

    /**
     * @param content the body of a 2xx response ("" when it had none)
     */
    public void onSuccess(String content) {
    }

    /**
     * @param error what failed
     * @param content the body of the failed response, or null when no response arrived
     */
    public void onFailure(Throwable error, String content) {
        onError(error, content);
    }

    /**
     * A failure without a response body.
     */
    public void onFailure(Throwable error) {
        onError(error, null);
    }

    public void onError(Throwable error, String content) {
        Logger.warn("ResponseListener", "Request failed, response: " + content, error);
    }

    /**
     * Called last for every request, whatever its outcome.
     */
    public void onFinish() {
    }
}
