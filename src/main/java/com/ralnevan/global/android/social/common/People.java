package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users of the platform: the current user, other users and their friends.
 */
public final class People extends CommonAPIBase {

    private static final String TAG = "People";

    /** getUsers asks for at most this many users at once. */
    private static final int MAX_USER_IDS = 25;

    private People() {
    }

    public interface IGetCurrentUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    public interface IGetUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    public interface IGetUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }

    public interface IGetFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int offset, int numFriends);
    }

    /**
     * Fetches the user of the current session.
     */
    public static void getCurrentUser(final IGetCurrentUserCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.personSelfUrl(socialHost(), appKey()), null, null, new UserResponseHandler() {
                @Override
                void onUser(SimpleAPIStatus status, Error error, User user) {
                    callback.onComplete(status, error, user);
                }
            });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches one user by id.
     */
    public static void getUser(String userId, final IGetUserCallback callback) {
        if (userId == null || userId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.personUrl(socialHost(), appKey(), encode(userId)), null, null,
                new UserResponseHandler() {
                    @Override
                    void onUser(SimpleAPIStatus status, Error error, User user) {
                        callback.onComplete(status, error, user);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches up to 25 users by id in one request.
     */
    public static void getUsers(List<String> userIds, final IGetUsersCallback callback) {
        if (userIds == null || userIds.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        if (userIds.size() > MAX_USER_IDS) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            return;
        }
        try {
            checkInitialized();
            List<String> encodedIds = new ArrayList<String>();
            for (String userId : userIds) {
                encodedIds.add(encode(userId));
            }
            send("GET", UrlBuilder.personUrl(socialHost(), appKey(), join(encodedIds)), null, null,
                new UsersResponseHandler() {
                    @Override
                    void onUsers(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total) {
                        callback.onComplete(status, error, users);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches a page of the user's friends.
     */
    public static void getFriends(User user, int howMany, int offset, IGetFriendsCallback callback) {
        if (user == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null, offset, 0);
            return;
        }
        getFriends(user.getId(), howMany, offset, callback);
    }

    /**
     * Fetches a page of the friends of the user with the given id. The callback gets the page, its
     * start index and the number of friends in all.
     */
    public static void getFriends(String userId, int howMany, int offset, final IGetFriendsCallback callback) {
        fetchFriends(userId, query("count", String.valueOf(howMany), "startIndex", String.valueOf(offset)), offset,
            callback);
    }

    private static void fetchFriends(String userId, String query, int offset, final IGetFriendsCallback callback) {
        if (userId == null || userId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null, offset, 0);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.friendsUrl(socialHost(), appKey(), encode(userId)), query, null,
                new UsersResponseHandler() {
                    @Override
                    void onUsers(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total) {
                        callback.onComplete(status, error, users, startIndex, total);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null, offset, 0);
        }
    }

    /**
     * Private scope of People, should only be used for internal methods
     */
    public static class __private {

        public interface IGetFriendsWithGameCallback {
            void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int offset, int numFriends);
        }

        public interface ISendFriendInviteCallback {
            void onComplete(SimpleAPIStatus status, Error error);
        }

        /**
         * Fetches a page of the user's friends who have this app.
         */
        public static void getFriendsWithGame(User user, int howMany, int offset,
            final IGetFriendsWithGameCallback callback) {
            if (user == null) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null, offset, 0);
                return;
            }
            fetchFriends(user.getId(), query("count", String.valueOf(howMany), "startIndex", String.valueOf(offset),
                "filterBy", User.Field.HAS_APP.getKey(), "filterOp", "equals", "filterValue", "true"), offset,
                new IGetFriendsCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int offset,
                        int numFriends) {
                        callback.onComplete(status, error, friends, offset, numFriends);
                    }
                });
        }

        /**
         * Invites the user with the given id to this app.
         */
        public static void sendFriendInvite(String userId, final ISendFriendInviteCallback callback) {
            if (userId == null || userId.length() == 0) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
                return;
            }
            try {
                checkInitialized();
                FormParams form = new FormParams();
                form.put(User.Field.USER_ID.getKey(), userId);
                send("POST", UrlBuilder.invitationsUrl(socialHost(), appKey()), null, form,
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
    }

    /**
     * Reads an answer of the form {"entry": {user}}.
     */
    private abstract static class UserResponseHandler extends JsonHttpResponseHandler {

        abstract void onUser(SimpleAPIStatus status, Error error, User user);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            User user;
            try {
                user = User.createFromJson(entry(response));
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected user answer: " + response);
                onUser(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onUser(SimpleAPIStatus.success, null, user);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onUser(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Reads an answer of the form {"entry": [users], "startIndex": n, "totalResults": n}.
     */
    abstract static class UsersResponseHandler extends JsonHttpResponseHandler {

        abstract void onUsers(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            List<User> users;
            try {
                users = parseUsers(entries(response));
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected users answer: " + response);
                onUsers(SimpleAPIStatus.error, unexpectedResponse(e), null, 0, 0);
                return;
            }
            onUsers(SimpleAPIStatus.success, null, users, response.optInt("startIndex"),
                response.optInt("totalResults", users.size()));
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onUsers(SimpleAPIStatus.error, e, null, 0, 0);
        }
    }
}
