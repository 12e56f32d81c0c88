/*
 * Wraps an AudioPlayer for background music and keeps one remembered track for replay. stopMusic
 * saves the playing file and looping flag before stopping, setReplayMusic overrides them, and
 * replayMusic restarts that track, so the replay slot holds the last stopped or explicitly set
 * track.
 */
package com.ralnevan.android.d2;

import com.ralnevan.android.d2.common.AudioPlayer;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

public class AudioController {

    private static final String DEFAULT_MUSIC = "01_mypage_loop.ogg";

    private boolean previousIsLooping;

    private String previousFileName;

    private final WebGameFrameworkActivity activity;

    private final AudioPlayer audioPlayer;

    public AudioController(WebGameFrameworkActivity activity) {
        this.activity = activity;
        this.audioPlayer = new AudioPlayer();
    }

    /**
     * Plays music.
     *
     * @param fileName
     */
    public void playMusic(String fileName) {
        playMusic(fileName, true);
    }

    public void playMusic(String fileName, boolean isLooping) {
        // A request for the file the player already reports is ignored, so that track does not
        // restart; a null name does nothing.
        if (fileName != null && !fileName.equals(audioPlayer.getFileName())) {
            stopMusic();
            audioPlayer.playMusic(activity, fileName, isLooping);
        }
    }

    public void playDefault() {
        playMusic(DEFAULT_MUSIC, true);
    }

    public boolean canReplay() {
        return previousFileName != null;
    }

    public void replayMusic() {
        // Plays directly without stopMusic, so the remembered track is left unchanged.
        if (previousFileName != null)
            this.audioPlayer.playMusic(activity, previousFileName, previousIsLooping);
    }

    public void setReplayMusic(String fileName, boolean isLooping) {
        this.previousFileName = fileName;
        this.previousIsLooping = isLooping;
    }

    /**
     * Stop music.
     */
    public void stopMusic() {
        // Overwrites any track set through setReplayMusic.
        this.previousFileName = audioPlayer.getFileName();
        this.previousIsLooping = audioPlayer.isLooping();

        audioPlayer.stopMusic();
    }

    /**
     * Should be called in Activity.onDestroy()
     */
    public void onDestroy() {
        audioPlayer.onDestroy();
    }

}
