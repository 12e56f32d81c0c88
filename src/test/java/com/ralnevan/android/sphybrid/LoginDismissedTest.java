package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.DISMISSED;
import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: dismissing the SDK login page closes the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginDismissedTest {
    @Test
    public void dismissingTheLoginPageClosesTheApp() {
        String screen = loginPage().step(DISMISSED);
        assertTrue(screen, screen.contains("the app has closed"));
    }
}
