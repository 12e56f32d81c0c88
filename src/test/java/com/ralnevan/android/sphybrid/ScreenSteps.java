package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.LoginSteps.loginPage;
import static com.ralnevan.android.sphybrid.LoginSteps.register;

import com.ralnevan.start.Device;

import standin.server.StandInServer;
import standin.server.State;

/** The steps that open the SDK's native screens from the login page, as the tests of those screens send them. */
final class ScreenSteps {
    private ScreenSteps() {
    }

    /** A SocialService call of the page; with a callback, the page's answer comes back to "cb". */
    static String social(String method, String params, boolean callback) {
        return "link:[{\"interface\":\"SocialService\",\"method\":\"" + method + "\",\"parameterValues\":[" + params
                + (callback ? (params.isEmpty() ? "" : ",") + "\"cb\"],\"functions\":["
                        + (params.isEmpty() ? 0 : params.split(",").length) + "]}]" : "],\"functions\":[]}]");
    }

    /** A new user, registered and logged in on the login page. */
    static Device newUser(String name) {
        Device device = loginPage();
        device.step(register(name, name + "@mail.example"));
        return device;
    }

    static State server() {
        return StandInServer.start().state();
    }
}
