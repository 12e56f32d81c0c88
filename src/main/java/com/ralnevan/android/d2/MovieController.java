/*
 * Plays movie files from the app's assets in a black overlay above the activity content, scaled to
 * fit a portrait-measured screen, and reports when the overlay closes. play or playOnce records
 * the asset path and callback, then show attaches or reveals the overlay. The SurfaceHolder
 * callbacks drive startMovie, which builds or reuses a MediaPlayer, opens the asset descriptor,
 * applies the stored background-music setting and starts playback. Completion, a tap once playback
 * has stopped, or any start failure calls hide. hide releases the player and descriptor through
 * reset, hides the overlay, shows the game view if its frame is detached and fires the callback.
 */
package com.ralnevan.android.d2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.io.IOException;

/**
 * A black full-screen overlay holding a SurfaceView. It is added to the activity content on the
 * first show and set to GONE when hidden. Playback starts when the surface is created, or directly
 * on a show while the overlay already shows.
 */
public class MovieController implements Callback
{
    /**
     * Called from hide each time the overlay closes, whether the movie finished, was tapped away
     * or failed to start.
     */
    public static interface MovieCallBack
    {
        public void onMovieClosed();
    }

    private WebGameFrameworkActivity activity;

    private SurfaceHolder holder;

    private SurfaceView surfaceView;

    private MediaPlayer mediaPlayer;

    private FrameLayout baseView;

    /**
     * Asset path of the movie to play next; reset sets it to null, and startMovie then plays
     * nothing.
     */
    private String fileName;

    /**
     * Not cleared by hide or reset, so it stays until the next play call replaces it.
     */
    private MovieCallBack callBack;

    /**
     * Kept open while the player reads from its descriptor and closed only in reset.
     */
    private AssetFileDescriptor fd;

    public MovieController(WebGameFrameworkActivity activity)
    {
        this.activity = activity;

        this.baseView = new FrameLayout(this.activity);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        this.baseView.setLayoutParams(lp);
        this.baseView.setBackgroundColor(Color.BLACK);

        this.surfaceView = new SurfaceView(this.activity);
        this.baseView.addView(this.surfaceView);

        this.holder = this.surfaceView.getHolder();
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering this object ties player start and release to the surface's lifetime.
        this.holder.addCallback(this);
        
        this.surfaceView.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean touched = false;
                // Every ACTION_DOWN is consumed so it goes no further; the overlay closes only
                // when a player exists and is not playing, so a tap during playback does nothing.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (MovieController.this.mediaPlayer != null && !MovieController.this.mediaPlayer.isPlaying())
                    {
                        hide();
                    }
                    
                    touched = true;
                }
                
                return touched;
            }
            
        });
        
        // Starts hidden, so isVisible is false until the first show.
        this.baseView.setVisibility(View.GONE);
    }
    
    public void layoutMovieView(int videoW,int videoH)
    {
        // The surface is centred inside the black base view, so where the scaled video is narrower
        // or shorter than the screen the rest shows black.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoW, videoH);
        lp.gravity = Gravity.CENTER;
        this.surfaceView.setLayoutParams(lp);
    }

    public FrameLayout getBaseView()
    {
        return this.baseView;
    }

    /**
     * On the first call, attaching the view creates the surface, and surfaceCreated starts
     * playback; so does showing the hidden overlay again. While the overlay shows, playback is
     * started here; startMovie skips a player that is already playing.
     */
    public void show()
    {
        if (this.baseView.getParent() == null)
        {
            this.activity.addContentView(this.baseView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            this.baseView.setVisibility(View.VISIBLE);
        }
        else
        {
            // A hidden overlay has no surface; surfaceCreated starts playback once it shows.
            if (isVisible())
            {
                startMovie(null);
            }
            this.baseView.setVisibility(View.VISIBLE);
        }
        this.baseView.requestFocus();
    }

    public void hide()
    {
        // reset runs before the view turns GONE, so the surfaceDestroyed that follows finds no
        // player left to release.
        reset();

        this.baseView.setVisibility(View.GONE);

        if (this.activity.getGameViewController().getFrameView().getParent() == null)
        {
            this.activity.getGameViewController().show();
        }

        if (this.callBack != null)
        {
            this.callBack.onMovieClosed();
        }
    }

    public boolean isVisible()
    {
        return this.baseView.getVisibility() == View.VISIBLE;
    }

    public void play(String fileName, MovieCallBack callBack)
    {
        // Stores the asset path, so level_up.mp4 becomes movie/level_up.mp4; startMovie reads this
        // field once show leads to it.
        this.fileName = getRealPath(fileName);
        this.callBack = callBack;
        show();
    }

    public void playOnce(String fileName, MovieCallBack callBack)
    {
        // The key uses the raw name, not the asset path: a stored mov_ value of true marks the
        // movie as seen, and a missing or empty value counts as unseen. Once seen, neither
        // playback nor the callback happens.
        final SharedPreferences prefs = this.activity.getSharedPreferences(
                "com.ralnevan.android.d2", Activity.MODE_PRIVATE);
        final String val = prefs.getString("mov_" + fileName, null);
        if (val == null || val.equals(""))
        {
            final Editor editor = prefs.edit();
            editor.putString("mov_" + fileName, "true");
            // commit writes synchronously before playback begins, so the flag stays set even if
            // playback then fails.
            editor.commit();
            play(fileName, callBack);
        }
    }

    public void play(String fileName)
    {
        play(fileName, null);
    }

    public void playOnce(String fileName)
    {
        playOnce(fileName, null);
    }

    public void stop()
    {
        // stop keeps the player allocated and the overlay showing; a later tap then hides it
        // because the player is no longer playing.
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.stop();
        }
    }

    public String getRealPath(String fileName)
    {
        return "movie/" + fileName;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        startMovie(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The surface goes away when the overlay turns GONE, and the player cannot outlive its
        // display.
        reset();
    }

    private void reset()
    {
        if (this.mediaPlayer != null)
        {
            // stop, reset and release in turn free the native player; nulling it makes the next
            // startMovie build a new one with fresh listeners.
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.fd != null)
        {
            try
            {
                this.fd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            this.fd = null;
        }

        // Clearing the path stops a later surface creation from replaying the old movie until play
        // is called again.
        this.fileName = null;
    }

    private void startMovie(SurfaceHolder holder)
    {
        try
        {
            // Reused when show restarts playback on a visible overlay; built anew after any reset.
            if (this.mediaPlayer == null)
            {
                this.mediaPlayer = createMediaPlayer();
                
                this.mediaPlayer.setOnErrorListener(new OnErrorListener()
                {
                    
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        Log.e("MEDIAPLAYER ERRORS", "what: "+what+"  extra: "+ extra);
                        // Returning false leaves the error unhandled, so MediaPlayer calls the
                        // completion listener, which hides the overlay.
                        return false;
                    }
                });
            }

            // Skips when nothing is queued or the player is already running, so a second show
            // during playback doesn't restart it.
            if (this.fileName != null && !this.mediaPlayer.isPlaying())
            {
                // openFd needs the asset stored uncompressed in the package; otherwise it throws
                // and the catch below closes the overlay.
                this.fd = this.activity.getAssets().openFd(this.fileName);
                
                // reset returns a reused player to its idle state, which setDataSource requires.
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(this.fd.getFileDescriptor(),
                        this.fd.getStartOffset(), this.fd.getLength());
                if (holder == null)
                {
                    // show calls this without a holder, so the surface view's own holder is used.
                    holder = this.surfaceView.getHolder();
                }
                this.mediaPlayer.setDisplay(holder);
                
                final SharedPreferences prefs = this.activity.getSharedPreferences(
                        "com.ralnevan.android.d2", Activity.MODE_PRIVATE);
                
                // The key is used as spelled; off mutes the movie, and any other value, including
                // none, plays at full volume.
                final String bgm = prefs.getString("settign_bgm", null);
                
                if("off".equals(bgm))
                {
                    this.mediaPlayer.setVolume(0f, 0f);
                }
                else
                {
                    this.mediaPlayer.setVolume(1f, 1f);
                }
                this.mediaPlayer.prepare();
                this.mediaPlayer.seekTo(0);
                this.mediaPlayer.start();
            }
        }
        catch (Exception e)
        {
            // Any failure closes the overlay, which reports the close, so the caller can carry on
            // even though nothing played.
            e.printStackTrace();
            hide();

        }
    }

    private MediaPlayer createMediaPlayer()
    {
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                hide();
            }
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                int w = mp.getVideoWidth();
                int h = mp.getVideoHeight();
                int screenW,screenH;
                
                Display display = MovieController.this.activity.getWindowManager().getDefaultDisplay();
                // Always measure in portrait orientation
                if (display.getHeight() < display.getWidth())
                {
                    screenW = display.getHeight();
                    screenH = display.getWidth();
                }
                else
                {
                    screenW = display.getWidth();
                    screenH = display.getHeight();
                }
                
                // Scale the video to fit the screen, keeping its aspect ratio
                float wratio = (float)screenW / (float)w;
                float hratio = (float)screenH / (float)h;
                // The smaller ratio wins so the whole video fits: a 640x360 video on a 480x800
                // screen gives wratio 0.75 and hratio about 2.22, so the surface becomes 480x270.
                if(wratio < hratio)
                {
                    w = (int)(w * wratio);
                    h = (int)(h * wratio);
                }
                else
                {
                    w = (int)(w * hratio);
                    h = (int)(h * hratio);
                }

                // Resizing the surface view centres the scaled picture in the overlay.
                layoutMovieView(w, h);
            }
        });

        return mp;
    }
}
