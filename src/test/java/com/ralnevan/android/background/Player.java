package com.ralnevan.android.background;

import com.ralnevan.start.Device;

import standin.server.StandInServer;
import standin.server.State;

/** A new user on a freshly started app: the SDK login page, registering, the game's top page. */
final class Player {
    final State state = StandInServer.start().state();
    final Device device = Device.launch(null);
    final String name = "p" + Long.toString(System.nanoTime(), 36);

    /** Starts the app and opens the SDK login page. */
    Player() {
        device.step("tap:127.0.0.1:8080");
        device.step(tunnel("JSUIWindow", "documentLoaded", "[]", "[]"));
    }

    /** Registers the new user on the login page, which still shows. */
    Player register() {
        device.step(tunnel("Auth", "registerUser", "[\"" + name + "\",\"" + name + "-pass\",\"" + name
                + "@mail.example\",1,\"cb0\"]", "[4]"));
        return this;
    }

    /** Leaves the login page and agrees: the game's top page shows. */
    Player play() {
        device.step(tunnel("JSUIWindow", "dismissAndReturnArrayToNative", "[[\"0\"]]", "[]"));
        device.step("link:sphybrid:///agree?agreementVersion=2024-04-01%3A_gcard_agreement");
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
