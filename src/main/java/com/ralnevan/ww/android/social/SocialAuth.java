/*
 * Manages the user's session with the social server. Login, consumer login and registration go
 * through startSession, which POSTs with a clone of the consumer credentials and a new cookie
 * store. A good answer reaches onSessionStarted, which fills in and checks the tokens, keeps them
 * with the cookies as the current session, stores them in preferences and tells the SDK's login
 * listeners before the caller. tryReestablishSession rebuilds credentials from the stored tokens
 * and GETs the session URL; logout clears memory, preferences and the server session, then tells
 * the event listeners. Password reset and name or email checks use the consumer credentials alone.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.ConsumerParams;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkRequestFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session manager of the platform: logs in, registers, resumes and ends the user's session on the
 * social server's session and users endpoints. The tokens of the last session are kept in the
 * private preferences file "RalnevanWWNativeSdkSession", so a later start can resume it.
 */
public final class SocialAuth {

    private static final String TAG = "SocialAuth";

    /** Preferences file holding the tokens of the current session. */
    private static final String PREFS_NAME = "RalnevanWWNativeSdkSession";

    /**
     * Reports the outcome of a login, registration or session resume.
     */
    public interface AuthListener {
        /**
         * credentials holds the tokens from the answer, and cookieStore is the store the session's
         * request used, for later calls in the same session.
         */
        void onSuccess(SessionData sessionData, Credentials credentials, CookieStore cookieStore);

        void onError(Error error);

        /**
         * In this class onCancel is called only by tryReestablishSession, when no stored tokens
         * exist.
         */
        void onCancel();
    }

    /**
     * An AuthListener that also receives the data the server attaches to a failed login.
     */
    public interface LoginListener extends AuthListener {
        /**
         * Called instead of onError when the failed answer has a "data" key; userData is parsed
         * from the whole answer.
         */
        void onErrorWithUserData(Error error, UserData userData);
    }

    public interface PasswordResetListener {
        void onComplete();

        void onError(Error error);
    }

    /**
     * Told when the session ends: on logout and when the server rejects a stored session.
     */
    public interface SessionEventListener {
        /**
         * Called with no data; logout calls it even when no session was active.
         */
        void onEvent();
    }

    private final Context context;
    /** Consumer key and secret; the tokens of a session are kept in sessionCredentials. */
    private final Credentials consumerCredentials;
    /**
     * Each request gets a fresh NetworkRequest and client from this factory, built in
     * createClient.
     */
    private final NetworkRequestFactory networkFactory;
    private final String analyticsSessionId;
    private final String deviceId;
    private final String socialServerUrl;
    private final String appKey;
    private final String appVersion;
    private final String sdkVersion;
    /**
     * Held as given, not copied, and called in list order on each new session.
     */
    private final List<AuthListener> loginListeners;
    /**
     * Also held as given; each listener is called once per logout or refused resume.
     */
    private final List<SessionEventListener> eventListeners;

    /** Credentials and cookies of the current session; null while logged out. */
    private Credentials sessionCredentials = null;
    /**
     * Read and written only together, under the lock on this, so logout never pairs the
     * credentials of one session with the cookies of another.
     */
    private CookieStore sessionCookies = null;

    /**
     * @throws InvalidConfigurationException when the consumer key or secret is missing
     */
    public SocialAuth(Context context, Credentials sessionCreds, NetworkRequestFactory networkFactory,
        String analyticsSessionId, String deviceId, String socialServerUrl, String appKey, String appVersion,
        String sdkVersion, List<AuthListener> loginListeners, List<SessionEventListener> eventListeners)
        throws InvalidConfigurationException {
        // Only the consumer key and secret are copied into consumerCredentials, so any tokens
        // already in sessionCreds are ignored.
        if (sessionCreds == null || isEmpty(sessionCreds.getConsumerKey()) || isEmpty(sessionCreds.getConsumerSecret())) {
            throw new InvalidConfigurationException("No consumer key or secret");
        }
        this.context = context;
        this.consumerCredentials = new Credentials();
        this.consumerCredentials.setConsumerKey(sessionCreds.getConsumerKey());
        this.consumerCredentials.setConsumerSecret(sessionCreds.getConsumerSecret());
        this.networkFactory = networkFactory;
        this.analyticsSessionId = analyticsSessionId;
        this.deviceId = deviceId;
        this.socialServerUrl = socialServerUrl;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.loginListeners = loginListeners;
        this.eventListeners = eventListeners;
    }

    /**
     * Resumes the session whose tokens were stored by the last login. Without stored tokens the
     * listener gets onCancel at once and no request is made.
     */
    public void tryReestablishSession(final AuthListener listener) {
        // Null when there is no context or no stored OAuth token.
        final Credentials storedCredentials = loadStoredCredentials();
        if (storedCredentials == null) {
            Logger.debug(TAG, "No stored session to resume");
            listener.onCancel();
            return;
        }
        // A new store; on success it becomes the session's cookie store.
        final CookieStore cookies = new BasicCookieStore();
        ApiClient client;
        try {
            client = createClient(storedCredentials, cookies);
        } catch (InvalidCredentialsConfigurationException e) {
            // NO_CONSUMER_KEY is reported for any failure to build the client.
            listener.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
            return;
        }
        // resume is true, so a refusal for any reason other than a network outage drops the stored
        // tokens.
        send(client, UrlBuilder.sessionUrl(this.socialServerUrl, this.appKey), "GET", null,
            new SessionResponseHandler(storedCredentials, cookies, listener, true));
    }

    public void login(String username, String password, AuthListener listener) {
        FormParams params = new FormParams();
        params.put("username", username);
        params.put("password", password);
        // Each session-starting form carries the device id.
        params.put("device_id", this.deviceId);
        startSession(UrlBuilder.sessionUrl(this.socialServerUrl, this.appKey), params, listener);
    }

    /**
     * Logs in with an authorization code that an external consumer site issued.
     */
    public void loginWithConsumer(ConsumerParams consumerParams, String url, String socialServerUrl, String appKey,
        LoginListener listener) {
        FormParams params = new FormParams();
        params.put("site", consumerParams.getSite());
        params.put("client_id", consumerParams.getClientId());
        params.put("code", consumerParams.getCode());
        params.put("redirect_uri", url);
        params.put("device_id", this.deviceId);
        // The URL uses the socialServerUrl and appKey arguments, while createClient still builds
        // the client with this.appKey.
        startSession(UrlBuilder.sessionUrl(socialServerUrl, appKey), params, listener);
    }

    public void registerUser(MBUUser user, AuthListener listener) {
        FormParams params = new FormParams();
        params.put("gamertag", user.getUsername());
        params.put("password", user.getPassword());
        params.put("email", user.getEmail());
        // Acceptance of the terms goes as "1" or "0".
        params.put("has_tou", user.isTermsAccepted() ? "1" : "0");
        params.put("device_id", this.deviceId);
        // Registration POSTs to the users URL but its answer is handled like a login's, so success
        // leaves the new user logged in.
        startSession(UrlBuilder.usersUrl(this.socialServerUrl, this.appKey), params, listener);
    }

    public void requestPasswordReset(String email, final PasswordResetListener listener) {
        ApiClient client;
        try {
            // No session is needed, so the consumer credentials go with a throwaway cookie store.
            client = createClient(this.consumerCredentials, new BasicCookieStore());
        } catch (InvalidCredentialsConfigurationException e) {
            listener.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
            return;
        }
        FormParams params = new FormParams();
        params.put("email", email);
        send(client, UrlBuilder.resetPasswordUrl(this.socialServerUrl, this.appKey), "POST", params,
            new JsonHttpResponseHandler() {
                @Override
                public void onUnexpectedObject(JSONObject response) {
                    // The answer's content is not read.
                    listener.onComplete();
                }

                @Override
                public void onError(Error e, JSONObject responseData) {
                    listener.onError(e);
                }
            });
    }

    /**
     * A taken name comes back as an error answer; its "suggestions" array lists free names.
     */
    public void validateGamerTag(String gamerTag, final OnValidateGamerTagResponseHandler handler)
        throws InvalidCredentialsConfigurationException {
        FormParams params = new FormParams();
        params.put("gamertag", gamerTag);
        // Unlike the other calls, a client that cannot be built throws out to the caller instead
        // of reaching the handler.
        sendValidation(params, new JsonHttpResponseHandler() {
            @Override
            public void onUnexpectedObject(JSONObject response) {
                handler.onValid();
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                // An error answer with a "suggestions" array means the name is taken:
                // {"suggestions":["ace1","ace2"]} gives onNameTaken(["ace1","ace2"]). Any other
                // error, or an error with no answer body, goes to onError.
                JSONArray suggestions = responseData == null ? null : responseData.optJSONArray("suggestions");
                if (suggestions == null) {
                    handler.onError(e);
                } else {
                    handler.onNameTaken(toStringList(suggestions));
                }
            }
        });
    }

    /**
     * Throws to the caller when no client can be built; every error answer goes to onError, with
     * no handling of suggestions.
     */
    public void validateEmail(String email, final OnValidateEmailResponseHandler handler)
        throws InvalidCredentialsConfigurationException {
        FormParams params = new FormParams();
        params.put("email", email);
        sendValidation(params, new JsonHttpResponseHandler() {
            @Override
            public void onUnexpectedObject(JSONObject response) {
                handler.onValid();
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                handler.onError(e);
            }
        });
    }

    /**
     * Ends the session: the server session is deleted, the stored tokens are dropped and every
     * session event listener is told.
     */
    public void logout() {
        Credentials credentials;
        CookieStore cookies;
        // Reading and clearing under one lock means that of two concurrent logouts only one finds
        // the credentials and sends the DELETE.
        synchronized (this) {
            credentials = this.sessionCredentials;
            cookies = this.sessionCookies;
            this.sessionCredentials = null;
            this.sessionCookies = null;
        }
        // Done even without a session in memory, so tokens stored by an earlier run are dropped
        // too.
        clearStoredCredentials();
        if (credentials != null) {
            try {
                // The DELETE uses the ending session's own credentials and cookies.
                send(createClient(credentials, cookies), UrlBuilder.sessionUrl(this.socialServerUrl, this.appKey),
                    "DELETE", null, new JsonHttpResponseHandler() {
                        @Override
                        public void onUnexpectedObject(JSONObject response) {
                            Logger.debug(TAG, "Server session deleted");
                        }

                        @Override
                        public void onError(Error e, JSONObject responseData) {
                            Logger.warn(TAG, "Deleting the server session failed", e);
                        }
                    });
            } catch (InvalidCredentialsConfigurationException e) {
                // A failure here is only logged; the local logout has already happened.
                Logger.warn(TAG, "Cannot delete the server session", e);
            }
        }
        // Listeners hear of every logout, including one with no session.
        notifySessionEvent();
    }

    private void sendValidation(FormParams params, JsonHttpResponseHandler handler)
        throws InvalidCredentialsConfigurationException {
        // Both validations share one URL; the form's field, gamertag or email, tells them apart.
        send(createClient(this.consumerCredentials, new BasicCookieStore()),
            UrlBuilder.validateUserUrl(this.socialServerUrl, this.appKey), "POST", params, handler);
    }

    /**
     * POSTs the form to a session-creating endpoint (login or registration) with the consumer
     * credentials only, and reports the new session.
     */
    private void startSession(String url, FormParams params, AuthListener listener) {
        // The new session's tokens are later written into this clone, so consumerCredentials stays
        // free of tokens for later logins, resets and validations.
        Credentials credentials = (Credentials) this.consumerCredentials.clone();
        CookieStore cookies = new BasicCookieStore();
        ApiClient client;
        try {
            client = createClient(credentials, cookies);
        } catch (InvalidCredentialsConfigurationException e) {
            listener.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
            return;
        }
        // resume is false, so a refused login or registration leaves the stored tokens and the
        // event listeners alone.
        send(client, url, "POST", params, new SessionResponseHandler(credentials, cookies, listener, false));
    }

    /**
     * Sends one request to url; params is the form body, or null for none.
     */
    private static void send(ApiClient client, String url, String method, FormParams params,
        JsonHttpResponseHandler handler) {
        // Each client serves one request, so setting its URL here touches no other call.
        client.setUrl(url);
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        // A null params sends no form body, as for the session GET and DELETE.
        request.setBody(params);
        client.send(request, handler);
    }

    private ApiClient createClient(Credentials credentials, CookieStore cookies)
        throws InvalidCredentialsConfigurationException {
        // Version 1 selects the social API; the full URL is set later by send.
        return this.networkFactory.create(credentials, cookies, this.analyticsSessionId, null, this.appKey,
            this.appVersion, this.sdkVersion).createClient(1);
    }

    /**
     * The answer of the session and users endpoints carries the tokens (Credentials.Field keys),
     * the user under "user" and the pending system messages under "messages".
     */
    private void onSessionStarted(JSONObject response, Credentials credentials, CookieStore cookies,
        AuthListener listener) {
        // Filling in the tokens first lets the check below test the answer's own OAuth token.
        credentials.setFromJSON(response);
        SessionData sessionData = SessionData.fromJson(response);
        // An answer that lacks an OAuth token or a non-empty user id is unexpected: nothing is
        // kept or stored, and only the caller hears of it.
        if (!credentials.hasOAuthToken() || sessionData.user == null
            || sessionData.user.getId() == null || sessionData.user.getId().length() == 0) {
            listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            return;
        }

        // Uses the same lock as logout, so the credentials and cookies change together.
        synchronized (this) {
            this.sessionCredentials = credentials;
            this.sessionCookies = cookies;
        }
        // Persisted so that tryReestablishSession can resume the session after the app restarts.
        storeCredentials(credentials);

        // The SDK's own listeners run first: the first one stores the credentials in the shared
        // session, which the requests of the later ones and of the caller need.
        for (AuthListener loginListener : this.loginListeners) {
            loginListener.onSuccess(sessionData, credentials, cookies);
        }
        listener.onSuccess(sessionData, credentials, cookies);
    }

    private void notifySessionEvent() {
        for (SessionEventListener eventListener : this.eventListeners) {
            eventListener.onEvent();
        }
    }

    /**
     * Returns the consumer key and secret plus the stored tokens, or null when no OAuth token was
     * stored.
     */
    private Credentials loadStoredCredentials() {
        if (this.context == null) {
            return null;
        }
        SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Credentials credentials = (Credentials) this.consumerCredentials.clone();
        // Missing keys read as "" for the first three tokens and as null for the OAuth2 token;
        // after clearStoredCredentials all of them are missing, and hasOAuthToken decides whether
        // anything is returned.
        credentials.setOAuthToken(prefs.getString(Credentials.Field.OAUTH_TOKEN.getKey(), ""));
        credentials.setOAuthTokenSecret(prefs.getString(Credentials.Field.OAUTH_SECRET.getKey(), ""));
        credentials.setAuth_token(prefs.getString(Credentials.Field.AUTH_TOKEN.getKey(), ""));
        credentials.setOAuth2Token(prefs.getString(Credentials.Field.OAUTH2_TOKEN.getKey(), null));
        if (!credentials.hasOAuthToken()) {
            return null;
        }
        return credentials;
    }

    private void storeCredentials(Credentials credentials) {
        if (this.context == null) {
            return;
        }
        // commit writes synchronously, so the tokens are saved before any listener runs.
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(Credentials.Field.OAUTH_TOKEN.getKey(), credentials.getOAuthToken())
            .putString(Credentials.Field.OAUTH_SECRET.getKey(), credentials.getOAuthTokenSecret())
            .putString(Credentials.Field.AUTH_TOKEN.getKey(), credentials.getAuth_token())
            .putString(Credentials.Field.OAUTH2_TOKEN.getKey(), credentials.getOAuth2Token())
            .commit();
    }

    private void clearStoredCredentials() {
        if (this.context == null) {
            return;
        }
        // Clears every key in the file, the four tokens included.
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // optString gives each entry as text, in array order.
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Handles the answer of a login, registration or resume. A resume the server refuses drops
     * the stored tokens and counts as a session event.
     */
    private final class SessionResponseHandler extends JsonHttpResponseHandler {
        private final Credentials credentials;
        private final CookieStore cookies;
        private final AuthListener listener;
        private final boolean resume;

        SessionResponseHandler(Credentials credentials, CookieStore cookies, AuthListener listener, boolean resume) {
            super();
            this.credentials = credentials;
            this.cookies = cookies;
            this.listener = listener;
            this.resume = resume;
        }

        @Override
        public void onUnexpectedObject(JSONObject response) {
            onSessionStarted(response, this.credentials, this.cookies, this.listener);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            // A resume that failed only for lack of network keeps the stored tokens so it can be
            // tried again; any other error on resume drops them and counts as a session event.
            if (this.resume && e.getCode() != ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
                Logger.info(TAG, "Stored session refused: " + e.getDescription());
                clearStoredCredentials();
                notifySessionEvent();
            }
            // Only one of onErrorWithUserData and onError is called, and the first only for a
            // LoginListener whose answer has "data".
            if (this.listener instanceof LoginListener && responseData != null && responseData.has("data")) {
                ((LoginListener) this.listener).onErrorWithUserData(e, UserData.fromJson(responseData));
            } else {
                this.listener.onError(e);
            }
        }
    }
}
