package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value storage of the logged-in user for this app on the platform server.
 */
public final class Appdata extends CommonAPIBase {

    private static final String TAG = "Appdata";

    private Appdata() {
    }

    public interface IDeleteEntriesCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Deletes the entries of the given keys.
     */
    public static void deleteEntries(List<String> keys, final IDeleteEntriesCallback callback) {
        if (keys == null || keys.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            checkInitialized();
            send("DELETE", UrlBuilder.appDataUrl(socialHost(), appKey()), query("fields", join(keys)), null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        callback.onComplete(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        callback.onComplete(SimpleAPIStatus.error, e);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e);
        }
    }

    /**
     * Private scope of Appdata, should only be used for internal methods
     */
    public static class __private {

        public interface IGetEntriesCallback {
            void onComplete(SimpleAPIStatus status, Error error, Map<String, String> entries);
        }

        public interface IUpdateEntriesCallback {
            void onComplete(SimpleAPIStatus status, Error error, Map<String, String> entries);
        }

        /**
         * Reads the entries of the given keys. Keys without a value are left out of the map.
         */
        public static void getEntries(List<String> keys, final IGetEntriesCallback callback) {
            if (keys == null || keys.isEmpty()) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                return;
            }
            try {
                checkInitialized();
                send("GET", UrlBuilder.appDataUrl(socialHost(), appKey()), query("fields", join(keys)), null,
                    new EntriesResponseHandler() {
                        @Override
                        void onEntries(SimpleAPIStatus status, Error error, Map<String, String> entries) {
                            callback.onComplete(status, error, entries);
                        }
                    });
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        }

        /**
         * Writes each key to the value at the same position, and answers the entries as stored.
         */
        public static void updateEntries(List<String> keys, List<String> values, final IUpdateEntriesCallback callback) {
            if (keys == null || values == null || keys.isEmpty()) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                return;
            }
            if (keys.size() != values.size()) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
                return;
            }
            try {
                checkInitialized();
                FormParams form = new FormParams();
                for (int i = 0; i < keys.size(); i++) {
                    form.put(keys.get(i), values.get(i));
                }
                send("PUT", UrlBuilder.appDataUrl(socialHost(), appKey()), null, form, new EntriesResponseHandler() {
                    @Override
                    void onEntries(SimpleAPIStatus status, Error error, Map<String, String> entries) {
                        callback.onComplete(status, error, entries);
                    }
                });
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        }
    }

    /**
     * Reads an answer of the form {"entry": {key: value, ...}}.
     */
    private abstract static class EntriesResponseHandler extends JsonHttpResponseHandler {

        abstract void onEntries(SimpleAPIStatus status, Error error, Map<String, String> entries);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            Map<String, String> entries = new HashMap<String, String>();
            try {
                JSONObject entry = entry(response);
                Iterator<?> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    entries.put(key, entry.getString(key));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected appdata answer: " + response);
                onEntries(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onEntries(SimpleAPIStatus.success, null, entries);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onEntries(SimpleAPIStatus.error, e, null);
        }
    }
}
