package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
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
    static void checkInitialized() throws Error {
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
    static String socialHost() {
        return Ralnevan.__private.getConsumerKey();
    }

    static String appKey() {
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
    static void send(String method, String url, String query, FormParams form, JsonHttpResponseHandler handler)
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

    /**
     * The single resource of an answer.
     */
    static JSONObject entry(JSONObject response) throws JSONException {
        return response.getJSONObject("entry");
    }

    /**
     * The resources of an answer.
     */
    static JSONArray entries(JSONObject response) throws JSONException {
        return response.getJSONArray("entry");
    }

    static List<User> parseUsers(JSONArray array) throws JSONException {
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++) {
            users.add(User.createFromJson(array.getJSONObject(i)));
        }
        return users;
    }

    static Error unexpectedResponse(JSONException e) {
        return new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
    }
}
