package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's games: the list, one game, and opening a game on the device.
 */
public final class Games extends CommonAPIBase {

    private static final String TAG = "Games";

    private Games() {
    }

    public interface IGetGamesCallback {
        void onResult(SimpleAPIStatus status, Error error, List<Game> games, int offset, int total);
    }

    public interface IGetGameCallback {
        void onGetGameComplete(SimpleAPIStatus status, Error error, Game game);
    }

    /**
     * Fetches a page of the platform's games, counted from offset 0, with its offset and the
     * number of games in all. The server counts its startIndex from 1. The list can be changed by
     * the caller.
     */
    public static void get(int count, final int offset, final IGetGamesCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.gamesUrl(socialHost(), appKey()), page(count, offset + 1), null,
                new EntriesResponseHandler<Game>(GAME) {
                    @Override
                    protected void onEntries(SimpleAPIStatus status, Error error, List<Game> games, int start, int total) {
                        callback.onResult(status, error, games, offset, total);
                    }
                });
        } catch (Error e) {
            callback.onResult(SimpleAPIStatus.error, e, null, offset, 0);
        }
    }

    /**
     * Fetches one game by id.
     */
    public static void getGame(String gameId, final IGetGameCallback callback) {
        if (gameId == null || gameId.length() == 0) {
            callback.onGetGameComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        try {
            checkInitialized();
            send("GET", UrlBuilder.gamesUrl(socialHost(), appKey()) + "/" + encode(gameId), null, null,
                new EntryResponseHandler<Game>(GAME) {
                    @Override
                    void onEntry(SimpleAPIStatus status, Error error, Game game) {
                        callback.onGetGameComplete(status, error, game);
                    }
                });
        } catch (Error e) {
            callback.onGetGameComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Opens the game's page in the market app.
     *
     * @throws Error when the game has no package or no app can show the page
     */
    public static void openGameInMarket(Activity activity, Game game) throws Error {
        startMarketPage(activity, game);
    }

    /**
     * Starts the game when it is installed, and otherwise opens its page in the market app.
     *
     * @throws Error when the game has no package or neither can be started
     */
    public static void openGame(Context context, Game game) throws Error {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName(game));
        if (launchIntent == null) {
            Logger.debug(TAG, game.getPackageName() + " is not installed, opening the market");
            startMarketPage(context, game);
            return;
        }
        start(context, launchIntent);
    }

    private static void startMarketPage(Context context, Game game) throws Error {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName(game))));
    }

    private static String packageName(Game game) throws Error {
        if (game == null || game.getPackageName() == null || game.getPackageName().length() == 0) {
            throw new Error(ErrorMap.MISSING_DATA);
        }
        return game.getPackageName();
    }

    private static void start(Context context, Intent intent) throws Error {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "Cannot start " + intent, e);
            throw new Error(ErrorMap.UNKNOWN_ERROR, e);
        }
    }

    private static final Parser<Game> GAME = new Parser<Game>() {
        @Override
        public Game parse(JSONObject json) throws JSONException {
            Game game = new Game();
            game.populateFromJson(json);
            return game;
        }
    };
}
