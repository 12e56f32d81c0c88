/*
 * Shows a launch screen over the activity's content: it inflates a layout by resource id, fills
 * one of its views with a randomly picked splash image from assets, and fades the whole view in. A
 * progress area inside the same layout is found by name at runtime, so callers can show or hide it
 * while startup work runs.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class GameSplashScreen {

    private View baseView;

    private final Activity activity;

    public GameSplashScreen(final Activity activity, final int inflateId)
    {
        this.activity = activity;

        loadView(inflateId);
    }

    public void loadView(final int inflateId)
    {
        // Inflating with a null parent and then calling addContentView places the splash on top of
        // whatever content the activity already has, filling the window.
        baseView = activity.getLayoutInflater().inflate(inflateId, null);
        loadImage();
        activity.addContentView(baseView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        // The fade runs from fully transparent to opaque over 500 ms, easing in and out.
        baseView.startAnimation(anim);
    }
    private void loadImage()
    {
        // randomly select one of valid splash images
        final Random rand = new Random();
        // The value is in the range 0 to 999, so image 0 has 932 of 1000 chances, image 1 has 50
        // (932 to 981), image 2 has 15 (982 to 996) and image 3 has 3 (997 to 999). For example,
        // lot 990 selects image 2.
        final int lot = rand.nextInt(1000);
        int imageIndex = 0;
        if( lot < 932) {
            imageIndex = 0;
        } else if ( lot < 982) {
            imageIndex = 1;
        } else if ( lot < 997) {
            imageIndex = 2;
        } else {
            imageIndex = 3;
        }
        final String splash_name = "sphybrid/game_splash_" + imageIndex + ".png";

        try {
            // The background view's id is looked up by its resource name rather than through R.
            // The inflated layout must contain a view with that name, or splashImageView is null.
            final int splashBgId = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());
            final View splashImageView = baseView.findViewById(splashBgId);

            InputStream inStream = activity.getResources().getAssets().open(splash_name);
            final Bitmap bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
            final BitmapDrawable drawable = new BitmapDrawable(bitmap);
            splashImageView.setBackgroundDrawable(drawable);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    public void showProgressView()
    {
        // Both progress methods resolve the id by name on each call and need the layout to contain
        // that view; they only switch between VISIBLE and INVISIBLE, so the area keeps its space.
        final int progressId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
        baseView.findViewById(progressId).setVisibility(View.VISIBLE);
    }

    public void hideProgressView()
    {
        final int progressId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
        baseView.findViewById(progressId).setVisibility(View.INVISIBLE);
    }
}
