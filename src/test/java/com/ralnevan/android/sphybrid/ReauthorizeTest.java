/*
 * Logs carol in and renews the game session in three ways, comparing each new session id with the
 * last one by reading it from the screen text. The first is a /reauthorize link, and the second is
 * an expired session date before the next page load. The third calls createSession directly
 * against local HTTP servers that answer chosen paths with chosen bodies. Each call to
 * gameServerAnswering repoints AppConfig at a fresh server, so only the last answers set up are in
 * use. The final stage gives a good session but a failing agreement check, and expects the
 * connection error.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.AGREE;
import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.call;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static com.ralnevan.android.sphybrid.LoginSteps.sessionOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * /reauthorize and the 23-hour expiry give a new game session and load the page with it; a game
 * server answer that gives no session, or a failed agreement check, ends in an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ReauthorizeTest {
    @Test
    public void reauthorizeAndTheDailyExpiryRenewTheGameSession() throws IOException {
        Device device = loginPage();
        device.step(call("loginWithUsernameAndPassword", "carol", "carol-pass"));
        String first = sessionOf(device.step(LOGGED_IN));
        device.step(AGREE);

        // The path parameter decides the page that is loaded with the new session.
        String screen = device.step("link:sphybrid:///reauthorize?path=_gcard_itemshops");
        assertTrue(screen, screen.contains("/_gcard_itemshops?session_id="));
        String second = sessionOf(screen);
        assertNotEquals(first, second);

        WebGameFrameworkActivity game = (WebGameFrameworkActivity) device.front();
        // Setting the last create date 24 hours back passes the 23-hour limit, so the next link
        // first makes a new session; the page that loads is my_room, not the friend page that was
        // linked.
        game.getLoginSessionHandler().getLastCreateDate().setTime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        screen = device.step("link:_gcard_friend");
        assertTrue(screen, screen.contains("/_gcard_my_room?session_id="));
        assertNotEquals(second, sessionOf(screen));

        // The callback writes into a one-element array, because the anonymous class can only read
        // final locals.
        final String[] result = new String[1];
        LoginSessionHandler.OnCreateSessionComplete record = new LoginSessionHandler.OnCreateSessionComplete() {
            public void onSuccess(String sessionID) {
                result[0] = "session " + sessionID;
            }

            public void onError(WGFError err) {
                result[0] = "error";
            }
        };
        // Each pair is a path and the body served for it: a non-JSON token answer, a non-JSON
        // session answer, and a session answer with success false. All three must end in onError.
        String[][] answers = { { "/_api/_request_token", "busy" }, { "/_api/_session", "busy" },
            { "/_api/_session", "{\"success\":false}" } };
        for (String[] answer : answers) {
            result[0] = null;
            gameServerAnswering(answer);
            game.getLoginSessionHandler().createSession(record);
            // settle runs the queued network and callback work before result is read.
            device.settle();
            assertEquals(answer[0] + " " + answer[1], "error", result[0]);
        }
        gameServerAnswering("/_api/_session", "{\"success\":true,\"session_id\":\"s\"}", "/_api/_get_agreement", "busy");
        // onLoginComplete goes on to the agreement check, which here gets "busy", and the printed
        // screen must show the connection error.
        game.onLoginComplete(null);
        device.settle();
        screen = device.print("login done");
        assertTrue(screen, screen.contains("Unable to connect to service."));
    }

    /** Points the app at a game server that answers the paths with the bodies that follow them, the rest as the stand-in. */
    private static void gameServerAnswering(final String... answers) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when AppConfig is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // answers alternates path and body, so the body for a path sits at the path's index
            // plus one.
            int i = Arrays.asList(answers).indexOf(x.getRequestURI().getPath());
            byte[] answer = i >= 0 ? answers[i + 1].getBytes()
                : new URL("http://127.0.0.1:8080" + x.getRequestURI()).openStream().readAllBytes();
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        // Later calls of the app go to this port until the next call of this method replaces it.
        AppConfig.setGameServer("127.0.0.1:" + server.getAddress().getPort());
    }
}
