/*
 * Reads and sets whether the current user receives remote notifications, and sends a notification
 * to another user. All three calls use the same URL and tell their operation apart by HTTP method:
 * GET reads the switch, PUT sets it, and POST sends. Each call first checks its input, then runs
 * the initialization check, then sends with a handler that forwards the outcome to the callback.
 * An Error thrown before sending also reaches the callback with error status. A send builds a
 * payload from the message fields and the paired extras lists, and posts it as JSON text in a form
 * field.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications between users of this app, and whether the current user receives them.
 */
public final class RemoteNotification extends CommonAPIBase {

    private static final String TAG = "RemoteNotification";

    private RemoteNotification() {
    }

    public interface IGetRemoteNotificationsEnabledCallback {
        void onComplete(SimpleAPIStatus status, Error error, boolean enabled);
    }

    public interface ISetRemoteNotificationsEnabledCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Whether the current user receives remote notifications. The answer is {"enabled": bool}.
     */
    public static void getRemoteNotificationsEnabled(final IGetRemoteNotificationsEnabledCallback callback) {
        try {
            checkInitialized();
            // No form is sent; the GET only reads the switch.
            send("GET", UrlBuilder.remoteNotificationUrl(socialHost(), appKey()), null, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        // A reply without "enabled" is reported as an unexpected response instead
                        // of as disabled. On every error path the flag is false, so callers should
                        // read it only on success.
                        if (!response.has("enabled")) {
                            Logger.error(TAG, "Unexpected answer: " + response);
                            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE),
                                false);
                            return;
                        }
                        callback.onComplete(SimpleAPIStatus.success, null, response.optBoolean("enabled"));
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        callback.onComplete(SimpleAPIStatus.error, e, false);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, false);
        }
    }

    /**
     * Turns the current user's remote notifications on or off.
     */
    public static void setRemoteNotificationsEnabled(boolean enabled,
        final ISetRemoteNotificationsEnabledCallback callback) {
        try {
            checkInitialized();
            FormParams form = new FormParams();
            // The flag travels as the text "true" or "false".
            form.put("enabled", String.valueOf(enabled));
            send("PUT", UrlBuilder.remoteNotificationUrl(socialHost(), appKey()), null, form,
                new StatusResponseHandler() {
                    @Override
                    void onStatus(SimpleAPIStatus status, Error error) {
                        callback.onComplete(status, error);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e);
        }
    }

    /**
     * Private scope of RemoteNotification, should only be used for internal methods
     */
    public static class __private {

        public interface ISendCallback {
            void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
        }

        /**
         * Sends a notification to the user. See sendToUserId.
         */
        public static void sendToUser(User recipient, String message, int badge, String sound, String collapseKey,
            String style, String iconUrl, List<String> extrasKeys, List<String> extrasValues,
            ISendCallback callback) {
            // A null recipient is rejected here because recipient.getId() below would otherwise
            // throw.
            if (recipient == null) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                return;
            }
            sendToUserId(recipient.getId(), message, badge, sound, collapseKey, style, iconUrl, extrasKeys,
                extrasValues, callback);
        }

        /**
         * Sends a notification to the user with the given id. The extras are given as two lists:
         * each key goes with the value at the same position. The platform answers how the send
         * went: {"entry": {response}}.
         */
        public static void sendToUserId(String recipientId, String message, int badge, String sound,
            String collapseKey, String style, String iconUrl, List<String> extrasKeys, List<String> extrasValues,
            final ISendCallback callback) {
            // Only the recipient id and the message are required. The message may be empty, and
            // the remaining fields go to the payload as given.
            if (recipientId == null || recipientId.length() == 0 || message == null) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                return;
            }
            // Extras must be both absent or both present with equal sizes. With both null the
            // check passes. With only one null it fails. With keys [a, b] and values [x], the
            // sizes are 2 and 1, so it fails with INVALID_DATA. The size comparison runs only when
            // the first clause is false and extrasKeys is non-null, so extrasValues is non-null by
            // then.
            if ((extrasKeys == null) != (extrasValues == null)
                || (extrasKeys != null && extrasKeys.size() != extrasValues.size())) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
                return;
            }

            RemoteNotificationPayload payload = new RemoteNotificationPayload();
            payload.setMessage(message);
            payload.setBadge(badge);
            payload.setSound(sound);
            payload.setCollapseKey(collapseKey);
            payload.setStyle(style);
            payload.setIconUrl(iconUrl);
            // Key i is paired with value i; the check above guarantees that every index exists in
            // both lists.
            if (extrasKeys != null) {
                for (int i = 0; i < extrasKeys.size(); i++) {
                    payload.putExtra(extrasKeys.get(i), extrasValues.get(i));
                }
            }

            // The payload is built and checked before the initialization check, so bad input is
            // reported as MISSING_DATA or INVALID_DATA even when the SDK is not initialized.
            try {
                checkInitialized();
                FormParams form = new FormParams();
                form.put("recipient_id", recipientId);
                // The payload is serialized to a JSON string and sent as one form field beside the
                // recipient id. A JSONException from toJsonObject is caught below.
                form.put("payload", payload.toJsonObject().toString());
                send("POST", UrlBuilder.remoteNotificationUrl(socialHost(), appKey()), null, form,
                    new EntryResponseHandler<RemoteNotificationResponse>(new Parser<RemoteNotificationResponse>() {
                        @Override
                        public RemoteNotificationResponse parse(JSONObject json) {
                            return RemoteNotificationResponse.fromJson(json);
                        }
                    }) {
                        @Override
                        void onEntry(SimpleAPIStatus status, Error error, RemoteNotificationResponse sent) {
                            callback.onComplete(status, error, sent);
                        }
                    });
            } catch (JSONException e) {
                // A payload that cannot be turned into JSON is reported as INVALID_DATA, with the
                // JSONException kept as the cause.
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        }
    }
}
