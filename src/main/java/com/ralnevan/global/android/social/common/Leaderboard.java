package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The leaderboards of this app and their scores.
 */
public final class Leaderboard extends CommonAPIBase {

    private static final String TAG = "Leaderboard";

    private Leaderboard() {
    }

    public interface IGetLeaderboardCallback {
        void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
    }

    public interface IGetLeaderboardsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    public interface IGetAllLeaderboardsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    public interface IGetScoresCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    public interface IGetFriendsScoresCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    public interface IGetScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    public interface IUpdateCurrentUserScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    public interface IDeleteCurrentUserScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public static void getLeaderboard(String leaderboardId, final IGetLeaderboardCallback callback) {
        if (leaderboardId == null || leaderboardId.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.leaderboardUrl(socialHost(), appKey(), encode(leaderboardId)), null, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        GameLeaderboard leaderboard;
                        try {
                            leaderboard = GameLeaderboard.fromJson(entry(response));
                        } catch (JSONException e) {
                            Logger.error(TAG, "Unexpected leaderboard answer: " + response);
                            callback.onComplete(SimpleAPIStatus.error, unexpectedResponse(e), null);
                            return;
                        }
                        callback.onComplete(SimpleAPIStatus.success, null, leaderboard);
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        callback.onComplete(SimpleAPIStatus.error, e, null);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    public static void getLeaderboards(List<String> leaderboardIds, final IGetLeaderboardsCallback callback) {
        if (leaderboardIds == null || leaderboardIds.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        List<String> encodedIds = new ArrayList<String>();
        for (String leaderboardId : leaderboardIds) {
            encodedIds.add(encode(leaderboardId));
        }
        try {
            checkInitialized();
            // The builder takes the ids already joined.
            send("GET", UrlBuilder.leaderboardIdsUrl(socialHost(), appKey(), join(encodedIds)), null, null,
                new LeaderboardsResponseHandler() {
                    @Override
                    void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
                        callback.onComplete(status, error, leaderboards);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    public static void getAllLeaderboards(final IGetAllLeaderboardsCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.leaderboardsAppUrl(socialHost(), appKey()), null, null,
                new LeaderboardsResponseHandler() {
                    @Override
                    void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
                        callback.onComplete(status, error, leaderboards);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches a page of the leaderboard's scores, seen from the current user.
     */
    public static void getScores(GameLeaderboard leaderboard, int count, int startIndex,
        final IGetScoresCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.myScoresUrl(socialHost(), appKey(), encode(leaderboard.getId())),
                query("count", String.valueOf(count), "startIndex", String.valueOf(startIndex)), null,
                new ScoresResponseHandler() {
                    @Override
                    void onScores(SimpleAPIStatus status, Error error, List<Score> scores) {
                        callback.onComplete(status, error, scores);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Fetches a page of the scores of the current user's friends on the leaderboard.
     */
    public static void getFriendsScores(GameLeaderboard leaderboard, int count, int startIndex,
        final IGetFriendsScoresCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.friendScoresUrl(socialHost(), appKey(), encode(leaderboard.getId())),
                query("count", String.valueOf(count), "startIndex", String.valueOf(startIndex)), null,
                new ScoresResponseHandler() {
                    @Override
                    void onScores(SimpleAPIStatus status, Error error, List<Score> scores) {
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
    public static void getScore(GameLeaderboard leaderboard, User user, final IGetScoreCallback callback) {
        if (leaderboard == null || user == null || user.getId() == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.personScoreUrl(socialHost(), appKey(), encode(leaderboard.getId()),
                encode(user.getId())), null, null, new ScoreResponseHandler() {
                    @Override
                    void onScore(SimpleAPIStatus status, Error error, Score score) {
                        callback.onComplete(status, error, score);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Sets the current user's score on the leaderboard; the callback gets the score as stored.
     */
    public static void updateCurrentUserScore(GameLeaderboard leaderboard, double value,
        final IUpdateCurrentUserScoreCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            FormParams form = new FormParams();
            form.put("value", String.valueOf(value));
            send("PUT", UrlBuilder.mySelfScoreUrl(socialHost(), appKey(), encode(leaderboard.getId())), null, form,
                new ScoreResponseHandler() {
                    @Override
                    void onScore(SimpleAPIStatus status, Error error, Score score) {
                        callback.onComplete(status, error, score);
                    }
                });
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
            send("DELETE", UrlBuilder.mySelfScoreUrl(socialHost(), appKey(), encode(leaderboard.getId())), null, null,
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
     * Reads an answer of the form {"entry": [leaderboards]}.
     */
    private abstract static class LeaderboardsResponseHandler extends JsonHttpResponseHandler {

        abstract void onLeaderboards(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
            try {
                JSONArray array = entries(response);
                for (int i = 0; i < array.length(); i++) {
                    leaderboards.add(GameLeaderboard.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected leaderboards answer: " + response);
                onLeaderboards(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onLeaderboards(SimpleAPIStatus.success, null, leaderboards);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onLeaderboards(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Reads an answer of the form {"entry": [scores]}.
     */
    private abstract static class ScoresResponseHandler extends JsonHttpResponseHandler {

        abstract void onScores(SimpleAPIStatus status, Error error, List<Score> scores);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            List<Score> scores = new ArrayList<Score>();
            try {
                JSONArray array = entries(response);
                for (int i = 0; i < array.length(); i++) {
                    scores.add(Score.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected scores answer: " + response);
                onScores(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onScores(SimpleAPIStatus.success, null, scores);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onScores(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Reads an answer of the form {"entry": {score}}.
     */
    private abstract static class ScoreResponseHandler extends JsonHttpResponseHandler {

        abstract void onScore(SimpleAPIStatus status, Error error, Score score);

        @Override
        public void onUnexpectedObject(JSONObject response) {
            Score score;
            try {
                score = Score.fromJson(entry(response));
            } catch (JSONException e) {
                Logger.error(TAG, "Unexpected score answer: " + response);
                onScore(SimpleAPIStatus.error, unexpectedResponse(e), null);
                return;
            }
            onScore(SimpleAPIStatus.success, null, score);
        }

        @Override
        public void onError(Error e, JSONObject responseData) {
            onScore(SimpleAPIStatus.error, e, null);
        }
    }
}
