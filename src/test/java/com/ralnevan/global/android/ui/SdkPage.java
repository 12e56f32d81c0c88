package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertTrue;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.start.Device;

/**
 * The SDK login page of a fresh start, on which a user has logged in (it stays showing until the
 * page dismisses it), and the calls the page makes through its tunnel, as the page tests
 * send them.
 */
final class SdkPage {
    final Device device;
    /** What the screen showed after the last message. */
    String screen;
    private int callbacks;

    private SdkPage(String method, String... params) {
        device = LoginSteps.loginPage();
        String answer = call("Auth", method, params);
        assertTrue(answer, answer.startsWith("[0, null]"));
    }

    /** The user of this name and password logs in. */
    static SdkPage as(String name, String password) {
        return new SdkPage("loginWithUsernameAndPassword", q(name), q(password));
    }

    /** A new user registers, and so is logged in. */
    static SdkPage newUser() {
        String name = "u" + System.nanoTime() % 100000000;
        return new SdkPage("registerUser", q(name), q(name + "-pass"), q(name + "@mail.example"), "1");
    }

    /** A JSON string. */
    static String q(String text) {
        return org.json.JSONObject.quote(text);
    }

    /** The page sends interface.method with the parameters (JSON values) and no callback; the screen after it. */
    String send(String iface, String method, String... params) {
        return message(iface, method, params, "");
    }

    /** The page calls interface.method with the parameters (JSON values); the parameterValues of its answer. */
    String call(String iface, String method, String... params) {
        return answer(open(iface, method, params));
    }

    /** The page calls interface.method with the parameters (JSON values); the id of the answer it waits for. */
    String open(String iface, String method, String... params) {
        String id = "cb" + callbacks++;
        String[] values = new String[params.length + 1];
        System.arraycopy(params, 0, values, 0, params.length);
        values[params.length] = q(id);
        message(iface, method, values, String.valueOf(params.length));
        return id;
    }

    /** The parameterValues of the answer with this id that the page got with the last message. */
    String answer(String id) {
        String end = ",\"callback\": \"" + id + "\"})";
        int at = screen.indexOf(end);
        assertTrue(screen, at >= 0);
        String start = "JsTunnel.onResponse({\"parameterValues\": ";
        return screen.substring(screen.lastIndexOf(start, at) + start.length(), at);
    }

    private String message(String iface, String method, String[] params, String functions) {
        screen = device.step("link:[{\"interface\":\"" + iface + "\",\"method\":\"" + method + "\",\"parameterValues\":["
            + String.join(",", params) + "],\"functions\":[" + functions + "]}]");
        return screen;
    }
}
