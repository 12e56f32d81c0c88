package com.ralnevan.android.sphybrid;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.ralnevan.android.d2.common.AudioPlayer;
import com.ralnevan.start.Device;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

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
    private final WebGameFrameworkActivity game;

    GameUser() {
        device.step("tap:127.0.0.1:8080");
        device.step(LoginSteps.LOADED);
        device.step(LoginSteps.register(name, name + "@mail.example"));
        device.step(LoginSteps.LOGGED_IN);
        device.step(LoginSteps.AGREE);
        game = (WebGameFrameworkActivity) device.front();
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

    WebGameFrameworkActivity game() {
        return game;
    }

    /** What the game's music player holds: "<file> [looping] <player state>". */
    String music() {
        AudioPlayer player = ReflectionHelpers.getField(game().getGameViewController().getAudioController(), "audioPlayer");
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        return player.getFileName() + (player.isLooping() ? " looping " : " ") + shadowOf(mediaPlayer).getState();
    }

    /** Lets the movie that shows play to its end (the placeholders last 2 s) and returns the screen. */
    String waitForMovie() throws InterruptedException {
        Thread.sleep(2500);
        return settle();
    }

    String step(String step) {
        return device.step(step);
    }
}
