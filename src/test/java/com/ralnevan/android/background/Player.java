package com.ralnevan.android.background;

import com.ralnevan.android.sphybrid.LoginSteps;
import com.ralnevan.start.Device;

import standin.server.StandInServer;
import standin.server.State;

/** A new user on a freshly started app: the SDK login page, registering, the game's top page. */
final class Player {
    final State state = StandInServer.start().state();
    /** The app, started on the SDK login page. */
    final Device device = LoginSteps.loginPage();
    final String name = "p" + Long.toString(System.nanoTime(), 36);

    /** Registers the new user on the login page, which still shows. */
    Player register() {
        device.step(LoginSteps.register(name, name + "@mail.example"));
        return this;
    }

    /** Leaves the login page and agrees: the game's top page shows. */
    Player play() {
        device.step(LoginSteps.LOGGED_IN);
        device.step(LoginSteps.AGREE);
        return this;
    }

    /** A tunnel message of the SDK page. */
    static String tunnel(String api, String method, String parameters, String functions) {
        return "link:[{\"interface\":\"" + api + "\",\"method\":\"" + method + "\",\"parameterValues\":" + parameters
                + ",\"functions\":" + functions + "}]";
    }

    State.User user() {
        synchronized (state) {
            return state.userByName(name);
        }
    }
}
