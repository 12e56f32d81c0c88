/*
 * Fetches platform users and their friends, and sends app invitations, through the inherited send.
 * Methods that take arguments check them first and report MISSING_DATA through the callback.
 * checkInitialized and send then run in a try, and any Error caught there goes to the callback.
 * All the friend queries share fetchFriends, which takes a ready-made query string: getFriends
 * builds that string with page, while getFriendsWithGame spells it out with a has-app filter.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Users of the platform: the current user, other users and their friends.
 */
public final class People extends CommonAPIBase {

    private People() {
    }

    public interface IGetUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    /**
     * Adds nothing, so getCurrentUser and getUser can share userHandler.
     */
    public interface IGetCurrentUserCallback extends IGetUserCallback {
    }

    public interface IGetUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }

    /**
     * On success, offset is the start index the server reports. On failure, it echoes the caller's
     * offset and numFriends is 0.
     */
    public interface IGetFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int offset, int numFriends);
    }

    /**
     * Fetches the user of the current session.
     */
    public static void getCurrentUser(IGetCurrentUserCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.personSelfUrl(socialHost(), appKey()), null, null, userHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches one user by id.
     */
    public static void getUser(String userId, IGetUserCallback callback) {
        if (userId == null || userId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            // The id is encoded into the path of personUrl, the same builder that getUsers uses
            // for several ids.
            send("GET", UrlBuilder.personUrl(socialHost(), appKey(), encode(userId)), null, null, userHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    private static EntryResponseHandler<User> userHandler(final IGetUserCallback callback) {
        return new EntryResponseHandler<User>(USER) {
            @Override
            void onEntry(SimpleAPIStatus status, Error error, User user) {
                callback.onComplete(status, error, user);
            }
        };
    }

    /**
     * Fetches users by id in one request.
     */
    public static void getUsers(List<String> userIds, final IGetUsersCallback callback) {
        if (userIds == null || userIds.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            // Unlike in getLeaderboards, the ids are encoded inside the try, so any Error from
            // encode also reaches the callback.
            List<String> encodedIds = new ArrayList<String>();
            for (String userId : userIds) {
                encodedIds.add(encode(userId));
            }
            // Each id is encoded before join, so the separator stays unencoded. personUrl gets the
            // joined ids where getUser passes a single id, and the reply is read as a list.
            send("GET", UrlBuilder.personUrl(socialHost(), appKey(), join(encodedIds)), null, null,
                new EntriesResponseHandler<User>(USER) {
                    @Override
                    protected void onEntries(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total) {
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
        // A null user becomes a null id, which fetchFriends rejects with MISSING_DATA, the given
        // offset and a count of 0.
        getFriends(user != null ? user.getId() : null, howMany, offset, callback);
    }

    /**
     * Fetches a page of the friends of the user with the given id. The callback gets the page, its
     * start index and the number of friends in all.
     */
    public static void getFriends(String userId, int howMany, int offset, final IGetFriendsCallback callback) {
        // The page query is built before the id is checked, and offset is also passed along
        // separately for the error callbacks.
        fetchFriends(userId, page(howMany, offset), offset, callback);
    }

    /**
     * The query is passed to send exactly as the caller built it. The success callback takes
     * startIndex and total from the reply, while both error paths echo offset and report 0.
     */
    private static void fetchFriends(String userId, String query, int offset, final IGetFriendsCallback callback) {
        if (userId == null || userId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null, offset, 0);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.friendsUrl(socialHost(), appKey(), encode(userId)), query, null,
                new EntriesResponseHandler<User>(USER) {
                    @Override
                    protected void onEntries(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total) {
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

        /**
         * Adds nothing, so getFriendsWithGame can hand its callback to fetchFriends.
         */
        public interface IGetFriendsWithGameCallback extends IGetFriendsCallback {
        }

        public interface ISendFriendInviteCallback {
            void onComplete(SimpleAPIStatus status, Error error);
        }

        /**
         * Fetches a page of the user's friends who have this app.
         */
        public static void getFriendsWithGame(User user, int howMany, int offset,
            IGetFriendsWithGameCallback callback) {
            // Spells out the query as name and value pairs instead of using page. count and
            // startIndex are howMany and offset as given, and the filter asks for the HAS_APP
            // field to equal true. For howMany 10 and offset 0, that gives count 10 and startIndex
            // 0 plus the filter.
            fetchFriends(user != null ? user.getId() : null, query("count", String.valueOf(howMany), "startIndex",
                String.valueOf(offset), "filterBy", User.Field.HAS_APP.getKey(), "filterOp", "equals", "filterValue",
                "true"), offset, callback);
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
                // The id goes into the form under the USER_ID field key without encode, since it
                // is not part of the URL.
                form.put(User.Field.USER_ID.getKey(), userId);
                // The reply carries only a status and an error, through StatusResponseHandler.
                send("POST", UrlBuilder.invitationsUrl(socialHost(), appKey()), null, form,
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
    }
}
