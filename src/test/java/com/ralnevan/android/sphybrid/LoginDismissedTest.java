/*
 * Each test launches the app on the SDK login page and sends the dismiss link. With result "1" the
 * app closes; with "2" put in its place, the login error shows instead.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.DISMISSED;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dismissing the SDK login page closes the app; an error without a code reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class LoginDismissedTest {
    @Test
    public void dismissingTheLoginPageClosesTheApp() {
        String screen = loginPage().step(DISMISSED);
        assertTrue(screen, screen.contains("the app has closed"));
    }

    @Test
    public void anErrorWithoutACodeShowsTheLoginError() {
        // Only the result inside the dismiss array changes, from "1" to "2".
        String screen = loginPage().step(DISMISSED.replace("[\"1\"]", "[\"2\"]"));
        assertTrue(screen, screen.contains("Unable to connect to service."));
    }
}
