/*
 * Reads, writes and deletes key/value entries stored for this app on the social server. Each call
 * first checks its arguments and answers a bad call through its callback right away. It then
 * checks initialization and sends a single request to the app-data URL: GET and DELETE name the
 * keys in a "fields" query, and PUT carries keys and values as a form body. GET and PUT answers go
 * through entriesHandler, which uses the ENTRIES parser to turn the "entry" object into a map;
 * DELETE only reports success or failure.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Key/value storage of the logged-in user for this app on the platform server.
 */
public final class Appdata extends CommonAPIBase {

    private Appdata() {
    }

    public interface IDeleteEntriesCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Deletes the entries of the given keys.
     */
    public static void deleteEntries(List<String> keys, final IDeleteEntriesCallback callback) {
        // A null or empty key list fails with MISSING_DATA before any request is sent, and the
        // callback runs directly on the caller's thread.
        if (keys == null || keys.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            checkInitialized();
            // The keys are joined before they are encoded, so ["a","b"] becomes "?fields=a%2Cb" in
            // the query.
            send("DELETE", UrlBuilder.appDataUrl(socialHost(), appKey()), query("fields", join(keys)), null,
                new StatusResponseHandler() {
                    @Override
                    void onStatus(SimpleAPIStatus status, Error error) {
                        callback.onComplete(status, error);
                    }
                });
        } catch (Error e) {
            // Reached when the SDK is not initialized or the session has no usable credentials.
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

        /**
         * Adds nothing to the get callback, so that entriesHandler can serve both getEntries and
         * updateEntries.
         */
        public interface IUpdateEntriesCallback extends IGetEntriesCallback {
        }

        /**
         * Reads the entries of the given keys. Keys without a value are left out of the map.
         */
        public static void getEntries(List<String> keys, IGetEntriesCallback callback) {
            if (keys == null || keys.isEmpty()) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                return;
            }
            try {
                checkInitialized();
                send("GET", UrlBuilder.appDataUrl(socialHost(), appKey()), query("fields", join(keys)), null,
                    entriesHandler(callback));
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        }

        /**
         * Writes each key to the value at the same position, and answers the entries as stored.
         */
        public static void updateEntries(List<String> keys, List<String> values, IUpdateEntriesCallback callback) {
            // The checks run in order: a null list or no keys gives MISSING_DATA, then unequal
            // sizes give INVALID_DATA, e.g. two keys with one value.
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
                send("PUT", UrlBuilder.appDataUrl(socialHost(), appKey()), null, form, entriesHandler(callback));
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        }
    }

    /**
     * Adapts a get or update callback to the single-entry handler; on any failure the map passed
     * on is null.
     */
    private static EntryResponseHandler<Map<String, String>> entriesHandler(
        final __private.IGetEntriesCallback callback) {
        return new EntryResponseHandler<Map<String, String>>(ENTRIES) {
            @Override
            void onEntry(SimpleAPIStatus status, Error error, Map<String, String> entries) {
                callback.onComplete(status, error, entries);
            }
        };
    }

    /**
     * Reads the entries of an answer, {"entry": {key: value, ...}}.
     */
    private static final Parser<Map<String, String>> ENTRIES = new Parser<Map<String, String>>() {
        @Override
        public Map<String, String> parse(JSONObject json) {
            Map<String, String> entries = new HashMap<String, String>();
            // The parser gets the "entry" object, not the whole answer; each member becomes a map
            // entry, and optString turns a number such as 12 into "12".
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                entries.put(key, json.optString(key));
            }
            return entries;
        }
    };
}
