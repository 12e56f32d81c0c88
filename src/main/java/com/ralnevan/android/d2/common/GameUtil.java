/*
 * Shared helpers for the game: preference file and key names read by the receiver and audio
 * player, building server URLs, the app's modal dialogs and toast, and loading asset images. Each
 * dialog takes the running WebGameFrameworkActivity. Depending on the button, it finishes the
 * activity, sets the server and calls initializeGame, runs re-login through the activity's command
 * executor, or simply closes.
 */
package com.ralnevan.android.d2.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.Command;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.ww.a819.d2_android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GameUtil {

    /**
     * Name of the private SharedPreferences file that the setting keys below are read from.
     */
    public static final String PREF_KEY = "com.ralnevan.android.d2";

    public static final String SETTING_PN = "setting_pn";

    public static final String SETTING_PN_SOUND = "setting_pn_sound";

    public static final String SETTING_PN_VIBRATION = "setting_pn_vibration";

    public static final String SETTING_PN_LIGHT = "setting_pn_light";

    /**
     * The literal is the stored preference key, so it must match whatever code writes this
     * setting; the value "off" silences background music.
     */
    public static final String SETTING_BGM = "settign_bgm";

    public static String getRealURL(String path) {
        return "http://" + AppConfig.getGameServer() + "/" + path;
    }

    public static void showFatalDialog(final WebGameFrameworkActivity activity) {
        String message = "Unable to connect to service. Please check your network connection settings.";
        // Not cancelable, so Back cannot dismiss it; Exit, which finishes the activity, is the
        // only way out.
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                }).show();
    }

    public static void showErrorDialog(final WebGameFrameworkActivity activity, String message) {
        // In production the caller's message is swapped for a generic one; other server modes show
        // it unchanged.
        if (AppConfig.getServerType() == ServerMode.PRODUCTION) {
            message = "The server is currently unavailable. We apologize for the inconvenience. Please try again later.";
        }

        new AlertDialog.Builder(activity).setTitle("Error").setMessage(message).setPositiveButton(
                "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public static void showFinishDialog(final WebGameFrameworkActivity activity) {
        new AlertDialog.Builder(activity).setTitle("Goodbye")
                .setMessage("Would you like to quit?").setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    public static void showSessionErrDialog(final WebGameFrameworkActivity activity, String message) {
        new AlertDialog.Builder(activity).setTitle("Session Error").setMessage(message)
                .setPositiveButton("Re-Login", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Re-Login looks up the "/reauthorize" command from the web view client's
                        // command executor and runs it with the game top URL as its "url"
                        // parameter.
                        Command command = activity.getGameViewController().getWebViewClient()
                                .getCommandExecutor().getCommand("/reauthorize");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("url", AppConfig.getGameTopURL());
                        command.execute(activity, params);
                    }
                }).show();
    }

    public static void showCancelTransactionDialog(WebGameFrameworkActivity activity) {
        new AlertDialog.Builder(activity).setMessage("Your purchase has been cancelled.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    public static void showServerSelectDialog(final WebGameFrameworkActivity activity) {
        // Final so the click listener can index it with the chosen position.
        final String[] devServers = activity.getResources().getStringArray(R.array.devServers);
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(activity).setTitle("Select Server").setCancelable(false);
        dialog.setItems(devServers, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int pos) {
                // Not cancelable, so a server must be picked; the choice is stored in AppConfig
                // before initializeGame is called.
                AppConfig.setGameServer(devServers[pos]);
                activity.initializeGame();
            }
        });
        dialog.show();
    }

    public static void showNetworkErrorToast(WebGameFrameworkActivity activity) {
        Toast.makeText(activity, "network connection is unavailable", 1000).show();
    }

    /**
     * Decodes an image from the bundled assets under sphybrid/us/images and sets it on the view. A
     * missing asset throws IOException to the caller; on success the stream is closed after
     * decoding.
     */
    public static void loadImage(Context context, ImageView imageView, String imageName)
            throws WGFImageButton.UnsupportedStateException, IOException {
        InputStream is = context.getResources().getAssets().open("sphybrid/us/images/" + imageName);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
        is.close();
        imageView.setImageDrawable(bitmapDrawable);
    }
}
