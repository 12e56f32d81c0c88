/*
 * Plays background music from the app's music assets through one reusable MediaPlayer and honors
 * the BGM on/off preference. playMusic loads, prepares and starts a track. stopMusic puts the
 * player back in its idle state so a later playMusic can load again, and onDestroy releases the
 * player for good.
 */
package com.ralnevan.android.d2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {
    private MediaPlayer mediaPlayer;

    private String fileName;

    private boolean isLooping;

    public AudioPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    public void playMusic(Context context, String fileName) {
        playMusic(context, fileName, true);
    }

    public void playMusic(Context context, String fileName, boolean isLooping) {

        // Recorded even when BGM is off, so the getters report the last requested track and
        // looping flag, not what is playing.
        this.fileName = fileName;
        this.isLooping = isLooping;

        SharedPreferences sp = context.getSharedPreferences(GameUtil.PREF_KEY,
                Context.MODE_PRIVATE);
        String soundSetting = sp.getString(GameUtil.SETTING_BGM, null);
        if (!"off".equals(soundSetting)) {

            AssetFileDescriptor afd = null;

            try {
                afd = context.getAssets().openFd("music/" + fileName);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                            .getStartOffset(), afd.getLength());
                } catch (IllegalStateException e) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                            .getStartOffset(), afd.getLength());
                }
                // set looping
                mediaPlayer.setLooping(isLooping);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare is synchronous and may throw IOException, which is caught below; the
                // player then stays loaded but unstarted until the next reset.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isLooping() {
        return isLooping;
    }

    public void onDestroy() {
        if (mediaPlayer != null) {
            // After release the field is null. stopMusic and onDestroy skip a null player, but
            // playMusic uses it directly, so no track may be played afterwards.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
