/*
 * An offer with cpi_id "withdrawn" is put first in the updates of user 1090, the id that logging
 * in as mira yields. After login, a maintenance notice, a cards message and an offer show one
 * after another, each once the previous button is tapped. The withdrawn offer never appears. Get
 * it opens the offer's market link. The server's recorded answers then name only cpi-1, first its
 * display and then its click.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.call;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After login the server's system messages and offers show one after another; an offer whose
 * display the server refuses is skipped, and the answer to a shown one is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
    @Test
    public void messagesThenOffersShowInTurnAndTheAnswerIsReported() throws Exception {
        // add at index 0 puts the withdrawn offer ahead of every other update, so its absence
        // shows it was skipped rather than merely queued later.
        server().users.get("1090").updates.add(0, new JSONObject().put("key", "com.ralnevan.cpi.offer")
            .put("data", new JSONObject().put("cpi_id", "withdrawn").put("offer_id", "offer-0").put("title", "Old offer")));
        Device device = loginPage();
        device.step(call("loginWithUsernameAndPassword", "mira", "mira-pass"));
        String screen = device.step(LOGGED_IN);
        assertTrue(screen, screen.contains("Maintenance\nThe servers rest on Sunday night.\n[OK]"));
        screen = device.step("tap:OK");
        assertTrue(screen, screen.contains("New cards\nTen new cards are in the shop.\n[Skip]\n[View]"));
        screen = device.step("tap:Skip");
        // The offer after Skip is the one with cpi-1; the withdrawn one would have come before it.
        assertTrue(screen, screen.contains("Try Tile Towers\nBuild the tallest tower.\n[No thanks]\n[Get it]"));
        screen = device.step("tap:Get it");
        assertTrue(screen, screen.contains("opened outside the app: android.intent.action.VIEW market://details?id=example.tiletowers"));
        StringBuilder answers = new StringBuilder();
        // Each answer is reduced to "user cpi_id action;", so the expected string holds exactly
        // two answers in the order the server received them.
        for (JSONObject answer : server().cpiAnswers) {
            answers.append(answer.getString("user")).append(' ').append(answer.getString("cpi_id")).append(' ')
                .append(answer.getString("action")).append(';');
        }
        assertEquals("1090 cpi-1 display;1090 cpi-1 click;", answers.toString());
    }
}
