/*
 * Launches the app fresh and picks localhost:8080 on the server screen, which shows the
 * development toast and the login page. A new user then registers, after a first try with a taken
 * name, and passes the agreement to reach the room page. A second launch picks the server again
 * and resumes the stored session straight into the game activity. The second launch depends on the
 * registration done by the first.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.AGREE;
import static com.ralnevan.android.sphybrid.LoginSteps.LOADED;
import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sandbox start, registering on the SDK login page, the agreement and the top page. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRegisterTest {
    @Test
    public void aNewUserRegistersAgreesAndReachesTheTopPageAndTheNextStartResumes() {
        // A launch with no extras shows the server list first.
        Device device = Device.launch(null);
        assertTrue(device.print("start").contains("Select Server"));
        String screen = device.step("tap:localhost:8080");
        assertEquals("localhost:8080", AppConfig.getGameServer());
        assertTrue(screen, device.front() instanceof RalnevanWebViewActivity);
        assertTrue(screen, screen.contains("toast: Development build"));
        assertTrue(screen, screen.contains("/webview/registration.html \"Log in\""));
        // LOADED reports the login page as loaded, so the page calls after it are handled.
        device.step(LOADED);

        // A name built from the nanosecond clock, such as "u123456", keeps repeated runs against
        // the same server from clashing with an earlier registration.
        String name = "u" + System.nanoTime() % 1000000;
        screen = device.step(register("alice", name + "@mail.example"));
        // alice already exists on the server, so the first attempt is refused and the page stays
        // up.
        assertTrue(screen, screen.contains("The name alice is taken."));
        screen = device.step(register(name, name + "@mail.example"));
        // The registration's callback gets 0 and null, after which LOGGED_IN moves on to the game
        // activity.
        assertTrue(screen, screen.contains("\"parameterValues\": [0, null]"));

        screen = device.step(LOGGED_IN);
        assertTrue(screen, device.front() instanceof WebGameFrameworkActivity);
        assertTrue(screen, screen.contains("/_gcard_agreement?"));
        screen = device.step(AGREE);
        assertTrue(screen, screen.contains("/_gcard_my_room \"My room"));

        // The next start resumes the stored session without the login page and skips the agreement.
        Device again = Device.launch(null);
        // Choosing the server again lands straight in the game activity on my_room with a session
        // id, with no login page and no agreement.
        screen = again.step("tap:127.0.0.1:8080");
        assertTrue(screen, again.front() instanceof WebGameFrameworkActivity);
        assertTrue(screen, screen.contains("/_gcard_my_room?session_id="));
    }
}
