/*
 * Checks the analytics pipeline end to end against a local HTTP server: each test gets a fresh JDK
 * HttpServer whose one handler stores every body posted to /pipes/r.2/bulk_record_stats in a
 * queue. The two system properties point at that server and are set before the factory is created,
 * and both are cleared afterwards. The test reports two events, sets the user between them, then
 * flushes. nextEvents blocks until a body arrives and parses out its "events" array, whose stamps
 * are then checked one by one.
 */
package com.ralnevan.android.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.analytics.internal.EventReporterSessionFactory.TargetServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics pipeline, against a pipes server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EventReporterSessionFactoryTest {

    private HttpServer server;
    /**
     * Thread-safe queue: the server's handler thread adds bodies while the test thread polls them.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    private EventReporterSessionFactory factory;

    @Before
    public void startPipesServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pipes/r.2/bulk_record_stats", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read reports end of stream, so a body longer than the 4096-byte buffer
            // arrives whole.
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            bodies.add(body.toString("UTF-8"));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("ralnevan.pipes.host", "127.0.0.1");
        System.setProperty("ralnevan.pipes.port", String.valueOf(server.getAddress().getPort()));
        factory = new EventReporterSessionFactory(TargetServer.sandbox, "US", "appKey", "1.0", "sdk1",
                RuntimeEnvironment.getApplication());
    }

    @After
    public void stopPipesServer() {
        server.stop(0);
        // Cleared so later tests in the same JVM do not see a port whose server has stopped.
        System.clearProperty("ralnevan.pipes.host");
        System.clearProperty("ralnevan.pipes.port");
    }

    private JSONArray nextEvents() throws Exception {
        // Waits at most 10 seconds; poll returns null on timeout, and the assertion turns that
        // into a failure with a message.
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was posted", body);
        return new JSONObject(body).getJSONArray("events");
    }

    @Test
    public void eventsAreSentAsTheirAnnotatedJsonStampedBySessionSequenceAndUser() throws Exception {
        IEventReporterSession session = factory.createSession("My Game!");
        session.report(new PlayInviteEvent("sms", "c1", "r1"));
        // Called between the two reports: the assertions expect the first event without "uid" and
        // the second with 42 and "nick".
        factory.setUser(42L, "nick");
        session.report(new GamesListEvent("GAMESLIST", new JSONObject().put("game", "x")));
        factory.flush();

        JSONArray events = nextEvents();
        assertEquals(2, events.length());
        JSONObject invite = events.getJSONObject(0);
        assertEquals("PC", invite.getString("srcty"));
        assertEquals("PLUS", invite.getString("evcl"));
        assertEquals("PLAYINVINVITE", invite.getString("evid"));
        assertEquals("sms", invite.getJSONObject("evpl").getString("channel"));
        assertEquals("r1", invite.getJSONObject("evpl").getString("rewardCode"));
        // From the session name "My Game!", only the prefix "MyGame" is asserted, with the space
        // and the '!' gone.
        assertTrue(invite.getString("sid").startsWith("MyGame"));
        // seq counts the session's events from 1: the invite is 1 and the games list is 2.
        assertEquals(1, invite.getLong("seq"));
        assertFalse(invite.has("uid"));

        JSONObject list = events.getJSONObject(1);
        assertEquals("GAMESLIST", list.getString("evid"));
        assertEquals("x", list.getJSONObject("evpl").getString("game"));
        assertEquals(2, list.getLong("seq"));
        assertEquals(42, list.getLong("uid"));
        assertEquals("nick", list.getString("plus"));
    }
}
