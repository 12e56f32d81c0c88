package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the social APIs share: the initialization check, the social host and app key, and sending
 * a request to the platform server through the network layer.
 *
 * Answers of the platform server: a single resource comes as {"entry": {...}}, a page of a
 * collection as {"entry": [...], "startIndex": n, "totalResults": n}. Pages are asked for with
 * "count" and "startIndex", which counts from 1 (FriendPickerLifecycle asks for the first friend
 * with count 1 and startIndex 1).
 */
public class CommonAPIBase {

    static final String TAG = "CommonAPIBase";

    /**
     * Private scope of CommonAPIBase, should only be used for internal methods
     */
    public static class __private {
        public static Error notInitializedError() {
            return new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
        }
    }

    /**
     * Throws the not-initialized error until initialize has configured the SDK.
     */
    protected static void checkInitialized() throws Error {
        if (!Ralnevan.isInitialized() || Ralnevan.__private.getAppConfig() == null) {
            throw __private.notInitializedError();
        }
    }

    /**
     * The user of the current session. Without a logged-in user the not-initialized error is
     * thrown.
     */
    static User currentUser() throws Error {
        checkInitialized();
        if (!Ralnevan.__private.isLoggedIn()) {
            throw __private.notInitializedError();
        }
        return Ralnevan.__private.getSession().getUser();
    }

    /**
     * The host of the social server.
     */
    protected static String socialHost() {
        return Ralnevan.__private.getSocialServerUrl();
    }

    protected static String appKey() {
        return Ralnevan.getInstance().getAppKey();
    }

    /**
     * Sends a request to the social server with the credentials and cookies of the current
     * session.
     *
     * @param method "GET", "POST", "PUT" or "DELETE"
     * @param url the full URL, from UrlBuilder
     * @param query the query string starting with "?", or null
     * @param form the form body, or null
     * @param handler gets the answer
     * @throws Error the not-initialized error when the session has no usable credentials
     */
    protected static void send(String method, String url, String query, FormParams form, JsonHttpResponseHandler handler)
        throws Error {
        ApiClient client;
        try {
            client = Ralnevan.__private.createDefaultNetworkRequest().createClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            throw new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
        }
        client.setBaseUrl(url);
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        if (query != null) {
            request.setPath(query);
        }
        if (form != null) {
            request.setBody(form);
        }
        client.send(request, handler);
    }

    /**
     * Builds a query string from names and values in turn, e.g. ("count", "10") gives
     * "?count=10". Values are URL-encoded.
     */
    static String query(String... namesAndValues) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            query.append(query.length() == 0 ? "?" : "&");
            query.append(encode(namesAndValues[i]));
            query.append("=");
            query.append(encode(namesAndValues[i + 1]));
        }
        return query.toString();
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new RuntimeException(e);
        }
    }

    /**
     * The query of a page: count resources from startIndex on.
     */
    static String page(int count, int startIndex) {
        return query("count", String.valueOf(count), "startIndex", String.valueOf(startIndex));
    }

    /**
     * Joins the strings with commas.
     */
    static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(value);
        }
        return joined.toString();
    }

    static Error unexpectedResponse(JSONException e) {
        return new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
    }

    /**
     * Makes a model from a resource of an answer.
     */
    protected interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    static final Parser<User> USER = new Parser<User>() {
        @Override
        public User parse(JSONObject json) {
            return User.createFromJson(json);
        }
    };

    /**
     * Reads an answer that only tells whether the call went through.
     */
    abstract static class StatusResponseHandler extends JsonHttpResponseHandler {

        abstract void onStatus(SimpleAPIStatus status, Error error);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            onStatus(SimpleAPIStatus.success, null);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onStatus(SimpleAPIStatus.error, e);
        }
    }

    /**
     * Reads the single resource of an answer, {"entry": {...}}.
     */
    abstract static class EntryResponseHandler<T> extends JsonHttpResponseHandler {

        private final Parser<T> parser;

        EntryResponseHandler(Parser<T> parser) {
            this.parser = parser;
        }

        abstract void onEntry(SimpleAPIStatus status, Error error, T entry);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            T entry;
            try {
                entry = this.parser.parse(response.getJSONObject("entry"));
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected answer: " + response);
                onEntry(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onEntry(SimpleAPIStatus.success, null, entry);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onEntry(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Reads the resources of an answer, {"entry": [...], "startIndex": n, "totalResults": n}. An
     * answer without the counts starts at 0 and holds all there are. A single resource,
     * {"entry": {...}} (the answer to a list of one id), reads as a list of one.
     */
    protected abstract static class EntriesResponseHandler<T> extends JsonHttpResponseHandler {

        private final Parser<T> parser;

        protected EntriesResponseHandler(Parser<T> parser) {
            this.parser = parser;
        }

        protected abstract void onEntries(SimpleAPIStatus status, Error error, List<T> entries, int startIndex, int total);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            List<T> entries = new ArrayList<T>();
            try {
                JSONArray array = response.optJSONArray("entry");
                if (array == null) {
                    array = new JSONArray().put(response.getJSONObject("entry"));
                }
                for (int i = 0; i < array.length(); i++) {
                    entries.add(this.parser.parse(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected answer: " + response);
                onEntries(SimpleAPIStatus.error, unexpectedResponse(e), null, 0, 0);
                return;
            }
            onEntries(SimpleAPIStatus.success, null, entries, response.optInt("startIndex"),
                response.optInt("totalResults", entries.size()));
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onEntries(SimpleAPIStatus.error, e, null, 0, 0);
        }
    }
}
