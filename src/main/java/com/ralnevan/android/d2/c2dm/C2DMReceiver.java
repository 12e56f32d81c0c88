/*
 * Handles C2DM callbacks. On registration it sends the new id to the game server over HTTP. On a
 * message it shows a status-bar notification built from the message extras. onMessage reads the
 * private preferences file and keys defined in GameUtil, so a daytime-only setting, or sound,
 * light or vibration set to "off", decides whether and how the alert appears. Errors are only
 * logged.
 */
package com.ralnevan.android.d2.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.d2.common.PersistentCookieStore;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.ww.a819.d2_android.R;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class C2DMReceiver extends C2DMBaseReceiver {

    private static final String TAG = "C2DMReceiver";

    public C2DMReceiver() {
        // The base receiver gets the same sender id the controller registers with.
        super(C2DMController.getSenderId());
    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        // The base class handles the id first, then the id is sent to the server; an IOException
        // from the request propagates to the caller.
        super.onRegistered(context, registrationId);

        Log.d(TAG, "register id for c2dm: id = " + registrationId);

        // launch http client to register server for c2dm
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(GameUtil.getRealURL("_api/_c2dm_register?id="
                    + registrationId));
            // The cookie store is attached so the registration request carries whatever cookies
            // PersistentCookieStore holds for this context.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            httpClient.setCookieStore(myCookieStore);
            httpClient.execute(httpGet);
        } finally {
            // Runs even when execute throws, so the client's connections are released on every
            // path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A message with an "id" or a "payload" is the SDK's (NotificationEmitter shows it).
        if (extras != null && !extras.containsKey("id") && !extras.containsKey("payload")) {
            // A missing key yields null, and that null goes into the notification unchanged.
            String ticker = (String) extras.get("ticker");
            String title = (String) extras.get("title");
            String content = (String) extras.get("content");

            SharedPreferences sp = context.getSharedPreferences(GameUtil.PREF_KEY,
                    Context.MODE_PRIVATE);
            String settingPn = sp.getString(GameUtil.SETTING_PN, null);
            // Only the exact value "daytime" limits the hours; a null or any other value lets
            // messages through at any time.
            if ("daytime".equals(settingPn)) {
                // check daytime
                Calendar dayStart = Calendar.getInstance();
                dayStart.set(Calendar.HOUR_OF_DAY, 6);
                dayStart.set(Calendar.MINUTE, 0);
                dayStart.set(Calendar.SECOND, 0);

                Calendar dayEnd = Calendar.getInstance();
                dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                dayEnd.set(Calendar.MINUTE, 59);
                dayEnd.set(Calendar.SECOND, 59);

                Calendar now = Calendar.getInstance();
                // The window is today from 06:00:00 to 23:59:59. For example, a message arriving
                // at 05:30 is before dayStart and is dropped with no notification, while one at
                // 14:00 passes on.
                if (now.before(dayStart) || now.after(dayEnd)) {
                    return;
                }
            }

            // Each effect is on unless its setting equals "off", so an unset (null) setting turns
            // it on.
            String soundSetting = sp.getString(GameUtil.SETTING_PN_SOUND, null);
            String vibrationSetting = sp.getString(GameUtil.SETTING_PN_VIBRATION, null);
            String lightSetting = sp.getString(GameUtil.SETTING_PN_LIGHT, null);

            Intent notificationIntent = new Intent(context, WebGameFrameworkActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon, ticker, System
                    .currentTimeMillis());
            notification.setLatestEventInfo(context, title, content, contentIntent);
            if (!"off".equals(soundSetting)) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (!"off".equals(lightSetting)) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }
            if (!"off".equals(vibrationSetting)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // The app-name string resource id serves as a fixed notification id, so each new
            // message replaces the previous notification rather than adding another.
            nm.notify(R.string.app_name, notification);
        }
    }

    @Override
    public void onError(Context context, String id) {
        Log.e(TAG, "C2DMReceiver#onError: id = " + id);
    }
}
