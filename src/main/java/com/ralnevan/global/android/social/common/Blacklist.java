/*
 * Asks the social server about blocked users: it fetches a page of the users that one user has
 * blocked, and checks whether one user has blocked another. Both calls validate the user ids,
 * check initialization and send a GET to a blacklist URL built from the URL-encoded user id. The
 * page answer goes through EntriesResponseHandler with the USER parser. The check answer goes
 * through BlockedResponseHandler, which reads only whether an entry is present. Every outcome,
 * including a bad argument, reaches the caller through its callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.List;

import org.json.JSONObject;

/**
 * The users a user has blocked.
 */
public final class Blacklist extends CommonAPIBase {

    private Blacklist() {
    }

    /**
     * Private scope of Blacklist, should only be used for internal methods
     */
    public static class __private {

        public interface IFetchBlacklistOfUserCallback {
            void onComplete(SimpleAPIStatus status, Error error, List<User> blacklist, int startOffset,
                int totalPossibleResults);
        }

        public interface ICheckBlacklistOfUserForUserCallback {
            void onComplete(SimpleAPIStatus status, Error error, boolean userIsBlacklisted);
        }

        /**
         * Fetches a page of the users whom the user has blocked, with its start index and the
         * number of blocked users in all.
         */
        public static void fetchBlacklistOfUser(User user, int howMany, int startOffset,
            final IFetchBlacklistOfUserCallback callback) {
            // A missing user or id fails with MISSING_DATA, echoing startOffset with a total of 0.
            if (user == null || user.getId() == null || user.getId().length() == 0) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null, startOffset, 0);
                return;
            }
            try {
                checkInitialized();
                // page adds "?count=howMany&startIndex=startOffset", and startIndex counts from 1,
                // so the first page of 10 users is howMany 10 with startOffset 1.
                send("GET", UrlBuilder.blacklistUrl(socialHost(), appKey(), encode(user.getId())),
                    page(howMany, startOffset), null, new EntriesResponseHandler<User>(USER) {
                        @Override
                        protected void onEntries(SimpleAPIStatus status, Error error, List<User> users, int startIndex,
                            int total) {
                            // The start index and the total come from the answer; a network or
                            // parse failure gives 0 and 0 here, unlike the early failures, which
                            // echo startOffset.
                            callback.onComplete(status, error, users, startIndex, total);
                        }
                    });
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, null, startOffset, 0);
            }
        }

        /**
         * Checks whether the user has blocked the target user.
         */
        public static void checkBlacklistOfUserForUser(User user, User targetUser,
            ICheckBlacklistOfUserForUserCallback callback) {
            if (user == null || targetUser == null || user.getId() == null || targetUser.getId() == null
                || user.getId().length() == 0 || targetUser.getId().length() == 0) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), false);
                return;
            }
            try {
                checkInitialized();
                // The builder leaves the target's placeholder in the URL.
                String url = UrlBuilder.blacklistEntryUrl(socialHost(), appKey(), encode(user.getId()))
                    .replace("@targetUserId", encode(targetUser.getId()));
                send("GET", url, null, null, new BlockedResponseHandler(callback));
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e, false);
            }
        }
    }

    /**
     * Reads the answer of the check: {"entry": {user}} when the target is blocked, no entry when
     * not.
     */
    static final class BlockedResponseHandler extends JsonHttpResponseHandler {

        private final __private.ICheckBlacklistOfUserForUserCallback callback;

        BlockedResponseHandler(__private.ICheckBlacklistOfUserForUserCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onUnexpectedObject(JSONObject response) {
            // Blocked only when "entry" is a JSON object; a missing entry, or one that is an array
            // or a string, reads as not blocked.
            this.callback.onComplete(SimpleAPIStatus.success, null, response.optJSONObject("entry") != null);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            // On failure the flag is false as well, so callers must check the status before taking
            // false to mean not blocked.
            this.callback.onComplete(SimpleAPIStatus.error, e, false);
        }
    }
}
