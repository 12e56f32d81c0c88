/*
 * Sends a message to the user through the RemoteNotification tunnel, then replays the push the
 * server kept for it. The push's JSON keys and values become the query of a push step, and tapping
 * the result opens the URL outside the app. The payload form is then checked for sound, content
 * intent extras and text color. Later pushes must leave the first payload's intent alone and stack
 * when they have no collapseKey.
 */
package com.ralnevan.android.background;

import static com.ralnevan.android.background.Player.tunnel;
import static com.ralnevan.android.background.PushTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.ralnevan.ww.a819.d2_android.R;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message sent through RemoteNotification_sendToUser is kept as the push it becomes; the
 * payload form; pushes without a collapseKey or a message.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPushTest {

    @Test
    public void aMessageSentToAUserIsKeptAsThePushThatOpensItsUrl() throws Exception {
        Player p = new Player().register();
        String screen = p.device.step(tunnel("RemoteNotification", "sendToUser", "[{\"uid\":\"" + p.user().id
                + "\"},\"Your turn!\",1,\"\",\"turn\",\"\",\"\",[\"openurl\"],[\"http://127.0.0.1:8080/_gcard_fight\"]]", "[9]"));
        // The tunnel answer reports the message as queued; play follows, and the kept push is then
        // read from the user's first notification.
        assertTrue(screen, screen.contains("\"status\":\"queued\""));
        p.play();
        JSONObject push;
        synchronized (p.state) {
            push = p.user().notifications.get(0).getJSONObject("push");
        }
        StringBuilder extras = new StringBuilder();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Joins the keys as key=value pairs with '&', with no separator before the first; each
            // value is appended as getString returns it.
            extras.append(extras.length() == 0 ? "" : "&").append(key).append('=').append(push.getString(key));
        }
        screen = p.device.step("push:" + extras);
        assertTrue(screen, screen.contains("notification: Your turn! |"));
        Notification turn = shown(p, "turn");
        // The kept push uses the normal layout and has no default sound.
        assertEquals(R.layout.ralnevan_notification_normal, turn.contentView.getLayoutId());
        assertEquals(0, turn.defaults & Notification.DEFAULT_SOUND);
        screen = p.device.step("tap:Your turn!");
        assertTrue(screen, screen.contains("opened outside the app: android.intent.action.VIEW http://127.0.0.1:8080/_gcard_fight"));

        // The payload carries an aps object; its alert "Card+sold" shows as "Card sold", and the
        // key "card" outside aps goes into the content intent.
        screen = p.device.step("push:payload={\"aps\":{\"alert\":\"Card+sold\",\"sound\":\"x\",\"collapseKey\":\"sale\"},\"card\":\"7\"}");
        assertTrue(screen, screen.contains("notification: Card sold |"));
        Notification sale = shown(p, "sale");
        // The sound "x" in aps turns on the default sound bit, unlike the kept push before it.
        assertEquals(Notification.DEFAULT_SOUND, sale.defaults & Notification.DEFAULT_SOUND);
        assertEquals("7", shadowOf(sale.contentIntent).getSavedIntent().getStringExtra("card"));
        // apply inflates the notification's RemoteViews into real views so the text color can be
        // read.
        TextView text = sale.contentView.apply(p.device.app(), null).findViewById(R.id.ralnevan_notification_text);
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        // Another payload keeps the first's; pushes without a collapseKey stack, one without a message too.
        p.device.step("push:payload={\"aps\":{\"alert\":\"Card+bought\",\"collapseKey\":\"buy\"},\"card\":\"8\"}");
        // After the "buy" payload, the "sale" notification's intent still carries card "7".
        assertEquals("7", shadowOf(sale.contentIntent).getSavedIntent().getStringExtra("card"));
        NotificationManager nm = (NotificationManager) p.device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count taken here lets the two pushes below, with no collapseKey, be checked to add
        // exactly two.
        int shown = shadowOf(nm).size();
        p.device.step("push:id=n2&message=Gift");
        p.device.step("push:id=n3");
        assertEquals(shown + 2, shadowOf(nm).size());
    }
}
