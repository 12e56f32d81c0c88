package com.ralnevan.android.sphybrid;

import com.ralnevan.start.Device;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;
import standin.server.State;

/**
 * A new user (100 coins) on a freshly started app: registered on the SDK login page, past the
 * agreement, on the game's top page. One a test class: each class runs the app as a fresh process.
 */
final class GameUser {
    static final String GAME = "http://127.0.0.1:8080/";

    final Device device = Device.launch(null);
    final String name = "u" + Long.toString(System.nanoTime(), 36);
    final State state = StandInServer.start().state();

    GameUser() {
        device.step("tap:127.0.0.1:8080");
        device.step("link:[{\"interface\":\"JSUIWindow\",\"method\":\"documentLoaded\",\"parameterValues\":[],\"functions\":[]}]");
        device.step("link:[{\"interface\":\"Auth\",\"method\":\"registerUser\",\"parameterValues\":[\"" + name + "\",\"" + name
                + "-pass\",\"" + name + "@mail.example\",1,\"cb0\"],\"functions\":[4]}]");
        device.step("link:[{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\",\"parameterValues\":[[\"0\"]],\"functions\":[]}]");
        device.step("link:sphybrid:///agree?agreementVersion=2024-04-01%3A_gcard_agreement");
    }

    State.User user() {
        synchronized (state) {
            return state.userByName(name);
        }
    }

    /** Runs the app until it is quiet (after a call of the app's API) and returns the screen. */
    String settle() {
        device.settle();
        return device.print("(the app called)");
    }

    /** The user's debit transactions on the bank, oldest first. */
    List<State.DebitTransaction> transactions() {
        List<State.DebitTransaction> mine = new ArrayList<State.DebitTransaction>();
        synchronized (state) {
            for (State.DebitTransaction t : state.debitTransactions.values()) {
                if (t.userId.equals(user().id)) {
                    mine.add(t);
                }
            }
        }
        return mine;
    }

    String lastTransactionState() {
        return transactions().get(transactions().size() - 1).state;
    }

    String step(String step) {
        return device.step(step);
    }
}
