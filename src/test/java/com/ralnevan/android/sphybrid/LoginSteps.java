/*
 * Builds the link steps the tests send to a Device. These are fixed JSUIWindow messages for page
 * load and dismiss, Auth calls with a trailing callback, and the agreement link. loginPage
 * launches the app and sends LOADED, so Auth calls are sent only after it. sessionOf pulls a
 * session id out of a printed screen.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertTrue;

import com.ralnevan.start.Device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** The steps of the SDK login page and the agreement, as the tests send them. */
public final class LoginSteps {
    private LoginSteps() {
    }

    public static final String LOADED = "link:[{\"interface\":\"JSUIWindow\",\"method\":\"documentLoaded\",\"parameterValues\":[],\"functions\":[]}]";
    public static final String LOGGED_IN = "link:[{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[[\"0\"]],\"functions\":[]}]";
    /**
     * Differs from LOGGED_IN only in the result "1" in place of "0"; tests replace that value to
     * send other results.
     */
    static final String DISMISSED = "link:[{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[[\"1\"]],\"functions\":[]}]";
    public static final String AGREE = "link:sphybrid:///agree?agreementVersion=2024-04-01%3A_gcard_agreement";

    public static String call(String method, String... params) {
        StringBuilder values = new StringBuilder();
        for (String param : params) {
            values.append('"').append(param).append("\",");
        }
        return "link:[{\"interface\":\"Auth\",\"method\":\"" + method + "\",\"parameterValues\":[" + values
                + "\"cb\"],\"functions\":[" + params.length + "]}]";
    }

    /**
     * The password is "pass-" plus the name, and functions [4] points at "cb" after name,
     * password, email and 1.
     */
    public static String register(String name, String email) {
        return "link:[{\"interface\":\"Auth\",\"method\":\"registerUser\",\"parameterValues\":[\"" + name
                + "\",\"pass-" + name + "\",\"" + email + "\",1,\"cb\"],\"functions\":[4]}]";
    }

    /**
     * Taps the server's entry and sends LOADED, leaving a fresh app on the login page ready for
     * Auth calls.
     */
    public static Device loginPage() {
        Device device = Device.launch(null);
        device.step("tap:127.0.0.1:8080");
        device.step(LOADED);
        return device;
    }

    /**
     * Returns the first session_id value made of word characters, and fails the test when the
     * screen holds none.
     */
    static String sessionOf(String screen) {
        Matcher m = Pattern.compile("session_id=(\\w+)").matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

}
