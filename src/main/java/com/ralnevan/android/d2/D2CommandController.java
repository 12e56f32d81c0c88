/*
 * Runs the d2 commands a page sends as query parameters, in a fixed order: hide the footer,
 * enforce a minimum APK version, play a movie or move to the pending page, set background music,
 * clear the web view cache, then record next_url. A next_url therefore takes effect only on a
 * later execute call or when the movie closes, through goNextPage, which loads it once and clears
 * the pending flag.
 */
package com.ralnevan.android.d2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

/**
 * D2 command handler. It handles the commands listed as constants below.
 */
public class D2CommandController implements MovieController.MovieCallBack {

    public static final String NO_FOOTER = "no_footer";

    public static final String MIN_APK_VERSION_CODE = "apk";

    public static final String D2_PREFIX = "d2:///";

    public static final String MOVIE_FILE = "mov";

    public static final String MOVIE_PREFIX = "_gcard_inline_mov";

    public static final String BGM_FILE = "bgm";

    public static final String BGM_LOOP = "loop";

    public static final String NEXT_URL = "next_url";

    public static final String CLEAR_CACHE = "clear_cache";

    private final WebGameFrameworkActivity activity;

    private boolean neededNextPage = false;

    private String nextUrl;

    public D2CommandController(WebGameFrameworkActivity activity) {
        this.activity = activity;
    }

    public void execute(Uri uri) {
        GameViewController controller = activity.getGameViewController();

        // Each command is triggered by its parameter being present; for no_footer the value is
        // ignored.
        String p = uri.getQueryParameter(NO_FOOTER);
        if (p != null) {
            controller.hideFooterView();
        }

        p = uri.getQueryParameter(MIN_APK_VERSION_CODE);
        if (p != null) {
            // A non-numeric apk value throws NumberFormatException out of execute.
            int minApkVersionCode = Integer.parseInt(p);

            PackageInfo packageInfo;
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                final int currentVersionCode = packageInfo.versionCode;

                // E.g. apk=12 with an installed versionCode of 10 loads the forced-update page and
                // skips every later command, including next_url.
                if (minApkVersionCode > currentVersionCode) {
                    controller.loadURL(GameUtil.getRealURL("_gcard_show_force_update"));
                    return; // Do nothing further
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the version check is skipped and the remaining
                // commands still run.
                e.printStackTrace();
            }
        }

        p = uri.getQueryParameter(MOVIE_FILE);
        if (p != null) {
            controller.getAudioController().stopMusic();
            // Music is stopped first so that onMovieClosed can restore it.
            controller.getMovieController().play(p, this);

            // A pending page loads right away unless it is itself an inline-movie page, which
            // waits for the movie to close.
            if (nextUrl != null && !nextUrl.startsWith(MOVIE_PREFIX)) {
                goNextPage();
            }
        } else {
            // Without a movie, any page stored by an earlier execute is loaded now.
            goNextPage();
        }

        p = uri.getQueryParameter(BGM_FILE);
        if (p != null) {
            String fileName = p;

            p = uri.getQueryParameter(BGM_LOOP);

            boolean isLooping = true;
            if(p != null) {
                // Only the value 1 loops; any other value plays once, and a missing loop parameter
                // loops.
                isLooping = p.equals("1");
            }

            // While a movie is showing, the track is only stored for onMovieClosed to replay, not
            // played over the movie.
            if(controller.getMovieController().isVisible()) {
                controller.getAudioController().setReplayMusic(fileName, isLooping);
            } else {
                controller.getAudioController().playMusic(fileName, isLooping);
            }
        }

        p = uri.getQueryParameter(CLEAR_CACHE);
        if (p != null) {
            activity.getGameViewController().getWebView().clearCache(true);
            activity.getGameViewController().getWebView().clearHistory();
            activity.getGameViewController().getWebView().destroyDrawingCache();
        }

        p = uri.getQueryParameter(NEXT_URL);
        // nextUrl is replaced on every call and is null when the parameter is absent;
        // neededNextPage is set only here and cleared only by a load.
        nextUrl = p;
        if (p != null) {
            neededNextPage = true;
        }

    }

    private void goNextPage() {
        // Needs both a URL and an unconsumed request, so one next_url is loaded at most once.
        if (nextUrl != null && neededNextPage) {
            activity.getGameViewController().loadURL(GameUtil.getRealURL(nextUrl));
            neededNextPage = false;
        }
    }

    @Override
    public void onMovieClosed() {
        // Loads the pending page first, then restores the music stopped for the movie, or the
        // default track when nothing was saved.
        goNextPage();

        AudioController audio = activity.getGameViewController().getAudioController();
        if (audio.canReplay()) {
            audio.replayMusic();
        } else {
            audio.playDefault();
        }
    }
}
