/*
 * One login page receives Auth calls in turn. A wrong password shows the refusal, a reset for
 * bob's email answers success, and the right password answers success too. Dismissing with result
 * "0" then leads to the agreement page. There, the disagree link asks to quit, and Yes closes the
 * app.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.LOGGED_IN;
import static com.ralnevan.android.sphybrid.LoginSteps.call;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A refused password, a reset, a login; disagreeing with the terms asks to quit. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {
    @Test
    public void aWrongPasswordIsRefusedThenTheUserLogsInAndDisagreeingQuits() {
        Device device = loginPage();
        // The call appends a "cb" callback, so the refusal and the later answers come back to the
        // page as JsTunnel responses.
        String screen = device.step(call("loginWithUsernameAndPassword", "bob", "wrong"));
        assertTrue(screen, screen.contains("The name or the password is wrong."));
        screen = device.step(call("forgotPasswordForEmail", "bob@example.com"));
        // [0, null] is the success answer, used here for both the reset and the login.
        assertTrue(screen, screen.contains("\"parameterValues\": [0, null]"));
        screen = device.step(call("loginWithUsernameAndPassword", "bob", "bob-pass"));
        assertTrue(screen, screen.contains("\"parameterValues\": [0, null]"));
        // The dismiss with "0" leaves the login page for the game's agreement page.
        screen = device.step(LOGGED_IN);
        assertTrue(screen, screen.contains("/_gcard_agreement?"));

        screen = device.step("link:sphybrid:///disagree");
        assertTrue(screen, screen.contains("Would you like to quit?"));
        assertTrue(device.step("tap:Yes").contains("the app has closed"));
    }
}
