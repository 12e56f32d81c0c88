/*
 * Reads and changes the app's leaderboards and scores through the platform's REST calls. Methods
 * that take arguments check them first and report MISSING_DATA through the callback without
 * sending a request. Each then calls checkInitialized and the inherited send inside a try, so an
 * Error thrown before the reply is also delivered to the callback. Replies are parsed by the
 * LEADERBOARD and SCORE parsers inside the shared Entry, Entries and Status response handlers.
 * Callback interfaces that extend another let one private handler factory serve several methods.
 * Paging values and totals from list replies are dropped, so callers get only the list.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The leaderboards of this app and their scores.
 */
public final class Leaderboard extends CommonAPIBase {

    private Leaderboard() {
    }

    public interface IGetLeaderboardCallback {
        void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
    }

    public interface IGetLeaderboardsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    /**
     * Adds nothing, so getAllLeaderboards can share leaderboardsHandler with getLeaderboards.
     */
    public interface IGetAllLeaderboardsCallback extends IGetLeaderboardsCallback {
    }

    public interface IGetScoresCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    /**
     * Adds nothing, so getFriendsScores and getScores can both go through fetchScores.
     */
    public interface IGetFriendsScoresCallback extends IGetScoresCallback {
    }

    public interface IGetScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    /**
     * Adds nothing, so updateCurrentUserScore and getScore can share scoreHandler.
     */
    public interface IUpdateCurrentUserScoreCallback extends IGetScoreCallback {
    }

    public interface IDeleteCurrentUserScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * The id is passed through encode before it goes into the URL path. A null or empty id fails
     * with MISSING_DATA before any request is made.
     */
    public static void getLeaderboard(String leaderboardId, final IGetLeaderboardCallback callback) {
        if (leaderboardId == null || leaderboardId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.leaderboardUrl(socialHost(), appKey(), encode(leaderboardId)), null, null,
                new EntryResponseHandler<GameLeaderboard>(LEADERBOARD) {
                    @Override
                    void onEntry(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard) {
                        callback.onComplete(status, error, leaderboard);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    public static void getLeaderboards(List<String> leaderboardIds, IGetLeaderboardsCallback callback) {
        if (leaderboardIds == null || leaderboardIds.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        // Each id is encoded on its own before join, so the separator that join adds between them
        // is not itself encoded.
        List<String> encodedIds = new ArrayList<String>();
        for (String leaderboardId : leaderboardIds) {
            encodedIds.add(encode(leaderboardId));
        }
        try {
            checkInitialized();
            // The builder takes the ids already joined.
            send("GET", UrlBuilder.leaderboardIdsUrl(socialHost(), appKey(), join(encodedIds)), null, null,
                leaderboardsHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Asks for the app's leaderboards in one request with no query string, so no page is chosen.
     */
    public static void getAllLeaderboards(IGetAllLeaderboardsCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.leaderboardsAppUrl(socialHost(), appKey()), null, null,
                leaderboardsHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches a page of the leaderboard's scores, seen from the current user.
     */
    public static void getScores(GameLeaderboard leaderboard, int count, int startIndex,
        IGetScoresCallback callback) {
        fetchScores(leaderboard, false, count, startIndex, callback);
    }

    /**
     * Fetches a page of the scores of the current user's friends on the leaderboard.
     */
    public static void getFriendsScores(GameLeaderboard leaderboard, int count, int startIndex,
        IGetFriendsScoresCallback callback) {
        fetchScores(leaderboard, true, count, startIndex, callback);
    }

    /**
     * Shared by getScores and getFriendsScores. The friends flag picks friendScoresUrl over
     * myScoresUrl, and the same page query goes with either URL. startIndex is passed to page as
     * given, whereas Games.get adds one to its offset first.
     */
    private static void fetchScores(GameLeaderboard leaderboard, boolean friends, int count, int startIndex,
        final IGetScoresCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            String leaderboardId = encode(leaderboard.getId());
            send("GET", friends ? UrlBuilder.friendScoresUrl(socialHost(), appKey(), leaderboardId)
                : UrlBuilder.myScoresUrl(socialHost(), appKey(), leaderboardId), page(count, startIndex), null,
                new EntriesResponseHandler<Score>(SCORE) {
                    @Override
                    protected void onEntries(SimpleAPIStatus status, Error error, List<Score> scores, int start, int total) {
                        // The start and total the server reports are discarded; the callback gets
                        // only the scores.
                        callback.onComplete(status, error, scores);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches the user's score on the leaderboard.
     */
    public static void getScore(GameLeaderboard leaderboard, User user, IGetScoreCallback callback) {
        // The user id must also be non-null. Both ids are encoded as separate path parts of
        // personScoreUrl.
        if (leaderboard == null || user == null || user.getId() == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.personScoreUrl(socialHost(), appKey(), encode(leaderboard.getId()),
                encode(user.getId())), null, null, scoreHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Sets the current user's score on the leaderboard; the callback gets the score as stored.
     */
    public static void updateCurrentUserScore(GameLeaderboard leaderboard, double value,
        IUpdateCurrentUserScoreCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            FormParams form = new FormParams();
            // The value is sent as Java's text for a double. 1500 becomes "1500.0", and values of
            // ten million or more use exponent form, so 12000000 becomes "1.2E7".
            form.put("value", String.valueOf(value));
            // Sends PUT to the same mySelfScoreUrl that deleteCurrentUserScore sends DELETE to.
            // scoreHandler parses the reply as one Score.
            send("PUT", UrlBuilder.mySelfScoreUrl(socialHost(), appKey(), encode(leaderboard.getId())), null, form,
                scoreHandler(callback));
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Removes the current user's score from the leaderboard.
     */
    public static void deleteCurrentUserScore(GameLeaderboard leaderboard,
        final IDeleteCurrentUserScoreCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            checkInitialized();
            // The DELETE carries no form and no query, and only a status and an error come back,
            // through StatusResponseHandler.
            send("DELETE", UrlBuilder.mySelfScoreUrl(socialHost(), appKey(), encode(leaderboard.getId())), null, null,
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
     * Builds the list handler used by getLeaderboards and getAllLeaderboards. It drops startIndex
     * and total, so callers learn neither.
     */
    private static EntriesResponseHandler<GameLeaderboard> leaderboardsHandler(
        final IGetLeaderboardsCallback callback) {
        return new EntriesResponseHandler<GameLeaderboard>(LEADERBOARD) {
            @Override
            protected void onEntries(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards, int startIndex,
                int total) {
                callback.onComplete(status, error, leaderboards);
            }
        };
    }

    /**
     * Builds the single-Score handler shared by getScore and updateCurrentUserScore.
     */
    private static EntryResponseHandler<Score> scoreHandler(final IGetScoreCallback callback) {
        return new EntryResponseHandler<Score>(SCORE) {
            @Override
            void onEntry(SimpleAPIStatus status, Error error, Score score) {
                callback.onComplete(status, error, score);
            }
        };
    }

    /**
     * Turns each JSON entry into a GameLeaderboard through GameLeaderboard.fromJson. Unlike the
     * Game parser in Games, it declares no JSONException.
     */
    private static final Parser<GameLeaderboard> LEADERBOARD = new Parser<GameLeaderboard>() {
        @Override
        public GameLeaderboard parse(JSONObject json) {
            return GameLeaderboard.fromJson(json);
        }
    };

    /**
     * Turns each JSON entry into a Score through Score.fromJson.
     */
    private static final Parser<Score> SCORE = new Parser<Score>() {
        @Override
        public Score parse(JSONObject json) {
            return Score.fromJson(json);
        }
    };
}
