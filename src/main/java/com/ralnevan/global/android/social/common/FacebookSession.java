/*
 * Wraps the Facebook sign-in library and ties its access token to the platform's account calls.
 * initialize stores the Facebook app id in a static field and sets up sign-in. login, register and
 * linkCurrentUser then read that id together with the token the sign-in library holds, so
 * initialize must run first. register and linkCurrentUser post form bodies through the inherited
 * send; an Error raised before the reply arrives is caught and passed to the handler rather than
 * thrown. The dialogs and the friends page talk only to Facebook and turn its listener events into
 * SimpleAPIStatus and Error values.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.social.SocialAuth.LoginListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.facebook.FacebookSignIn;

/**
 * The Facebook session of the device user, and the platform calls that use its access token:
 * logging in to the platform, registering and linking the current user.
 */
public final class FacebookSession extends CommonAPIBase {

    private static final String TAG = "FacebookSession";

    /** The consumer site name the platform knows Facebook logins by. */
    private static final String SITE = "facebook";

    /** The Facebook app id of this app. */
    private static String appId;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private FacebookSession() {
    }

    public interface IIsSessionValidCallback {
        void onComplete(SimpleAPIStatus status, Error error, boolean valid);
    }

    public interface ILoginToFacebookCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IShowShareDialogCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IShowInviteDialogCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * offset echoes the offset the caller asked for. numFriends is the total Facebook reports, or
     * 0 when the request or the parsing failed.
     */
    public interface IGetFacebookFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> friends, int offset, int numFriends);
    }

    /**
     * Must run before login, register or linkCurrentUser, because they send the stored app id as
     * consumer id or client_id; calling it again replaces that id. The permissions are handed to
     * the sign-in library unchanged.
     */
    public static void initialize(Context context, String facebookAppId, String... permissions) {
        appId = facebookAppId;
        FacebookSignIn.initialize(context, facebookAppId, permissions);
    }

    /**
     * Signs in to Facebook and logs in to the platform with the Facebook access token. The
     * platform answers codes 106 and 117 with the user's email addresses (onErrorWithUserData).
     */
    public static void login(final LoginListener listener) {
        // Signs in through the application context from Ralnevan rather than an Activity. Only a
        // successful sign-in goes on to the platform login, so a cancel or an error never reaches
        // the platform.
        FacebookSignIn.signIn(Ralnevan.__private.getContext(), new FacebookSignIn.SignInListener() {
            @Override
            public void onSignedIn(String accessToken) {
                loginWithAccessToken(accessToken, listener);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "Facebook sign-in failed", e);
                // Any sign-in exception is reported as UNKNOWN_ERROR with the exception attached.
                listener.onError(new Error(ErrorMap.UNKNOWN_ERROR, e));
            }
        });
    }

    /**
     * Shared by login and register: both end in the same platform consumer login with the app id,
     * the facebook site name and the token. The listener therefore sees whatever result the
     * platform login produces.
     */
    private static void loginWithAccessToken(String accessToken, LoginListener listener) {
        try {
            Ralnevan.__private.loginWithConsumer(appId, SITE, "", accessToken, listener);
        } catch (InvalidConfigurationException e) {
            Logger.error(TAG, "Error, no consumer key at - " + e);
            // A missing consumer configuration is reported to the listener as NO_CONSUMER_KEY
            // rather than thrown.
            listener.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
        }
    }

    /**
     * Registers a platform user for the Facebook account signed in on the device, with the given
     * email address, and logs the new user in.
     */
    public static void register(String email, boolean termsAccepted, final OnLoginResponseHandler handler) {
        // The token is read from the sign-in library, so a Facebook sign-in must already have
        // happened, for example through loginToFacebook. With no token, or with a null or empty
        // email, the handler gets MISSING_DATA and no request is made.
        final String accessToken = FacebookSignIn.getAccessToken();
        if (accessToken == null || email == null || email.length() == 0) {
            handler.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            // This call is inside the try so that an Error from checkInitialized, the host and key
            // lookups or send goes to handler.onError instead of out of register.
            checkInitialized();
            FormParams form = new FormParams();
            form.put("email", email);
            // The terms flag is sent as a string: true becomes "1" and false becomes "0".
            form.put("has_tou", termsAccepted ? "1" : "0");
            form.put("site", SITE);
            form.put("client_id", appId);
            form.put("code", accessToken);
            // Posts to the users collection with no query string. The token travels in the code
            // field next to client_id, just as in linkCurrentUser.
            send("POST", UrlBuilder.usersUrl(socialHost(), appKey()), null, form, new JsonHttpResponseHandler() {
                // A JSON object reply is taken to mean the account was created. The reply itself
                // is ignored, and a second request logs in with the same token, so register
                // reports success only after both the registration and the login succeed.
                @Override
                public void onUnexpectedObject(JSONObject response) {
                    // The user exists now; the session is started like any Facebook login.
                    loginWithAccessToken(accessToken, new LoginListener() {
                        @Override
                        public void onSuccess(SessionData sessionData, Credentials credentials, CookieStore cookies) {
                            // Only the user from the session data is passed on; the credentials
                            // and cookies are not given to the handler.
                            handler.onComplete(sessionData.user);
                        }

                        @Override
                        public void onError(Error error) {
                            handler.onError(error);
                        }

                        @Override
                        public void onCancel() {
                            handler.onCancel();
                        }

                        @Override
                        public void onErrorWithUserData(Error error, UserData userData) {
                            // The user data the login offers is dropped, and the handler gets only
                            // the error.
                            handler.onError(error);
                        }
                    });
                }

                @Override
                public void onError(Error e, JSONObject responseData) {
                    handler.onError(e);
                }
            });
        } catch (Error e) {
            handler.onError(e);
        }
    }

    /**
     * Links the Facebook account signed in on the device to the logged-in platform user.
     */
    public static void linkCurrentUser(final OnLinkUserResponseHandler handler) {
        // Only the token is checked before the try. Any Error that currentUser throws is caught
        // below and passed to handler.onError.
        String accessToken = FacebookSignIn.getAccessToken();
        if (accessToken == null) {
            handler.onError(new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            User user = currentUser();
            FormParams form = new FormParams();
            form.put("site", SITE);
            form.put("client_id", appId);
            form.put("code", accessToken);
            // The path is the users collection, then the encoded user id, then the site name. For
            // a user id of 42 it ends in /42/facebook.
            send("POST", UrlBuilder.usersUrl(socialHost(), appKey()) + "/" + encode(user.getId()) + "/" + SITE, null,
                form, new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        // Any JSON object reply counts as linked; its contents are not read.
                        handler.onComplete();
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        handler.onError(e);
                    }
                });
        } catch (Error e) {
            handler.onError(e);
        }
    }

    public static void isSessionValid(IIsSessionValidCallback callback) {
        // Answers synchronously, before returning, and always with success. Only the flag says
        // whether the sign-in library holds a valid session.
        callback.onComplete(SimpleAPIStatus.success, null, FacebookSignIn.isSessionValid());
    }

    /**
     * Signs in to Facebook only, without logging in to the platform.
     */
    public static void loginToFacebook(Activity activity, final ILoginToFacebookCallback callback) {
        // Unlike login, this uses the caller's Activity and stops at Facebook. The token is not
        // passed on; later calls such as register read it from the sign-in library.
        FacebookSignIn.signIn(activity, new FacebookSignIn.SignInListener() {
            @Override
            public void onSignedIn(String accessToken) {
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onCancel() {
                // A cancel is reported as an error with LOGINREG_LOGIN_CANCELLED, whereas
                // DialogReporter reports a cancelled dialog with no Error.
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
            }

            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "Facebook sign-in failed", e);
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e));
            }
        });
    }

    /**
     * Shows Facebook's dialog for posting to the user's feed.
     */
    public static void showShareDialog(Activity activity, final IShowShareDialogCallback callback) {
        // The feed dialog is opened with an empty Bundle, and DialogReporter turns its events into
        // the callback's status and error.
        FacebookSignIn.showDialog(activity, "feed", new Bundle(), new DialogReporter() {
            @Override
            void report(SimpleAPIStatus status, Error error) {
                callback.onComplete(status, error);
            }
        });
    }

    /**
     * Shows Facebook's dialog for inviting the Facebook user with the given id to this app.
     */
    public static void showInviteDialog(Activity activity, String userId, final IShowInviteDialogCallback callback) {
        // A null or empty recipient fails at once with MISSING_DATA, and no dialog is shown.
        if (userId == null || userId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        Bundle params = new Bundle();
        params.putString("to", userId);
        // The title and message come from the app's string resources named fb_invite_name and
        // fb_invite_caption, looked up by name each time the dialog is shown.
        params.putString("title", Ralnevan.__private.getString(Ralnevan.__private.getStringId("fb_invite_name")));
        params.putString("message", Ralnevan.__private.getString(Ralnevan.__private.getStringId("fb_invite_caption")));
        FacebookSignIn.showDialog(activity, "apprequests", params, new DialogReporter() {
            @Override
            void report(SimpleAPIStatus status, Error error) {
                callback.onComplete(status, error);
            }
        });
    }

    /**
     * Reports the outcome of a Facebook dialog. A cancelled dialog reports error with no Error.
     */
    private abstract static class DialogReporter implements FacebookSignIn.DialogListener {

        /**
         * Receives each dialog outcome. Success comes with no Error, a cancel comes as an error
         * status with no Error, and a failure comes as an error status with UNKNOWN_ERROR wrapping
         * the exception. An error status with a null Error therefore means a cancel.
         */
        abstract void report(SimpleAPIStatus status, Error error);

        @Override
        public void onComplete() {
            report(SimpleAPIStatus.success, null);
        }

        @Override
        public void onCancel() {
            report(SimpleAPIStatus.error, null);
        }

        @Override
        public void onError(Exception e) {
            Logger.error(TAG, "Facebook dialog failed", e);
            report(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e));
        }
    }

    /**
     * Fetches a page of the Facebook friends of the signed-in Facebook user.
     */
    public static void getFriends(int howMany, final int offset, final IGetFacebookFriendsCallback callback) {
        // howMany and offset go to the sign-in library unchanged. The callback gets back the
        // requested offset, not one from Facebook, together with Facebook's total.
        FacebookSignIn.requestFriends(howMany, offset, new FacebookSignIn.FriendsListener() {
            @Override
            public void onFriends(JSONArray friends, int total) {
                List<FacebookUser> users = new ArrayList<FacebookUser>();
                try {
                    // Each friend is parsed in turn. The first malformed entry fails the whole
                    // page: the users parsed before it are discarded, and the callback gets a null
                    // list and a count of 0.
                    for (int i = 0; i < friends.length(); i++) {
                        users.add(FacebookUser.fromJson(friends.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "Unexpected Facebook friends: " + friends);
                    callback.onComplete(SimpleAPIStatus.error, unexpectedResponse(e), null, offset, 0);
                    return;
                }
                callback.onComplete(SimpleAPIStatus.success, null, users, offset, total);
            }

            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "Fetching Facebook friends failed", e);
                // A failed request reports UNKNOWN_ERROR with the exception, a null list, the
                // requested offset and a count of 0.
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e), null, offset, 0);
            }
        });
    }
}
