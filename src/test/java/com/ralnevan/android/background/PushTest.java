/*
 * Checks push registration and the two push forms. After register and play, the registration id in
 * the app's preferences must match the server's c2dmIds entry for the user and the device token of
 * the user's session. A game push and an SDK push are then shown and looked up through shown. The
 * notification settings on the front activity are changed so a 03:00 push is suppressed and a
 * 12:00 push shows without sound or vibration. Taps then check which activity each notification
 * brings forward.
 */
package com.ralnevan.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralnevan.ww.a819.d2_android.R;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

/**
 * The registration id reaches the game server and the platform session; a game push and an
 * SDK push each show their own notification, the game's only in daytime when the setting says so
 * and without the sound and vibration the settings turned off;
 * tapping them opens the game.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared with SdkPushTest: a game notification is looked up by the id R.string.app_name, an
     * SDK one by its tag with id 1.
     */
    static Notification shown(Player p, String tag) {
        NotificationManager nm = (NotificationManager) p.device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return tag == null ? shadowOf(nm).getNotification(R.string.app_name) : shadowOf(nm).getNotification(tag, 1);
    }

    @Test
    public void registrationAndTheGamesAndTheSdksPushes() {
        Player p = new Player().register().play();
        String id = p.device.app().getSharedPreferences("com.google.android.c2dm", 0).getString("registration_id", null);
        synchronized (p.state) {
            assertEquals(id, p.state.c2dmIds.get(p.user().id));
            String token = null;
            for (State.Session session : p.state.sessions.values()) {
                // Keeps the token of the last session of this user; if none matches, token stays
                // null and the next assertion fails.
                token = session.userId.equals(p.user().id) ? session.deviceToken : token;
            }
            assertEquals(id, token);
        }

        String screen = p.device.step("push:ticker=New event&title=Card Quest&content=The spring event has begun");
        // The screen shows a notification as ticker, title and content joined by " | ".
        assertTrue(screen, screen.contains("notification: New event | Card Quest | The spring event has begun\n"));
        assertEquals(R.drawable.icon, shown(p, null).icon);
        // The '+' signs are read as spaces, giving "Bob sent you a card"; the collapseKey "gift"
        // becomes the tag shown looks up.
        screen = p.device.step("push:id=n1&message=Bob+sent+you+a+card&style=largeIcon&collapseKey=gift");
        assertTrue(screen, screen.contains("notification: Bob sent you a card |"));
        // The SDK push has no ticker or title, and no "null" may appear in their place.
        assertFalse(screen, screen.contains("notification: null"));
        assertEquals(R.layout.ralnevan_notification_largeicon, shown(p, "gift").contentView.getLayoutId());

        // The default time zone is saved and restored in finally around the clock steps, so
        // whatever they leave does not reach later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            p.device.front().findViewById(R.id.pnTimeCheckBox).performClick();
            p.device.front().findViewById(R.id.pnSoundOffRadio).performClick();
            p.device.front().findViewById(R.id.pnVibrationOffRadio).performClick();
            p.device.step("clock:03:00");
            screen = p.device.step("push:ticker=Night raid&title=Card Quest&content=Raid at 3");
            // At 03:00, with the time check ticked, no notification is shown.
            assertFalse(screen, screen.contains("notification:"));
            p.device.step("clock:12:00");
            screen = p.device.step("push:ticker=Noon raid&title=Card Quest&content=Raid at 12");
            assertTrue(screen, screen.contains("notification: Noon raid"));
            // A zero result means the sound bit is not set in defaults.
            assertEquals(0, shown(p, null).defaults & Notification.DEFAULT_SOUND);
            assertEquals(0, shown(p, null).defaults & Notification.DEFAULT_VIBRATE);
        } finally {
            TimeZone.setDefault(zone);
        }

        // The game's notification starts the game; the SDK's opens NotificationActivity, which hands
        // it to the game that shows.
        Activity game = p.device.front();
        p.device.step("tap:Noon raid");
        Activity again = p.device.front();
        // Tapping the game's notification brings up a new activity.
        assertNotSame(game, again);
        p.device.step("tap:Bob sent you a card");
        // Tapping the SDK's notification leaves the same activity in front.
        assertSame(again, p.device.front());
    }
}
