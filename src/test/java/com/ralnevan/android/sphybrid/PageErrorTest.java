package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** A game page that cannot load shows the app's error page and a toast; a foreign page opens outside. */
@RunWith(RobolectricTestRunner.class)
public class PageErrorTest {
    @Test
    public void anUnreachableServerShowsTheErrorPage() {
        GameUser u = new GameUser();
        String screen = u.step("link:http://127.0.0.1:8080.example/");
        assertTrue(screen, screen.contains("opened outside the app: android.intent.action.VIEW http://127.0.0.1:8080.example/"));
        StandInServer.start().stop();
        screen = u.step("link:" + GameUser.GAME + "_gcard_itemshops");
        assertTrue(screen, screen.contains("page: file:///android_asset/html/received_error.html \"Connection error\""));
        assertTrue(screen, screen.contains("toast: network connection is unavailable"));
    }
}
