package com.ralnevan.android.d2.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBroadcastReceiver;
import com.ralnevan.android.d2.common.GameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message reaches the game's C2DMReceiver, which notifies as the settings say. */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    @Test
    public void aPushIsShownWithTheSoundTheSettingsTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GameUtil.PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString(GameUtil.SETTING_PN_SOUND, "off").commit();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ticker", "New event");
        new C2DMBroadcastReceiver().onReceive(app, push);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shown = shadowOf(nm).getNotification(com.ralnevan.ww.a819.d2_android.R.string.app_name);
        }
        assertNotNull("no notification", shown);
        assertEquals("New event", shown.tickerText.toString());
        assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
    }
}
