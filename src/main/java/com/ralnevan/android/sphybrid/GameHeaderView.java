/*
 * Builds the top strip of the game screen: a single image button that asks the controller to open
 * the community UI. Its images load from assets when the view is built. The controller sets the
 * strip's frame and then calls layoutSubviews, which pins the button to the strip's top-left
 * corner.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.util.HashMap;

public class GameHeaderView extends WGFAbsoluteLayout {

    protected GameViewController gameViewController;

    private static String KEY_RALNEVAN = "ralnevan";

    private WGFImageButton ralnevanButton;
    private int screenWidth = 0;
    private int screenHeight = 0;

    public GameHeaderView(final Context context,
                          final GameViewController gameViewController) {
        super(context);
        this.gameViewController = gameViewController;
        createView(context);
    }

    protected void createView(final Context context) {

        // check screen info
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        this.screenWidth = disp.getWidth();
        this.screenHeight = disp.getHeight();
        final String buttonPath = "CommunityBtn-64-LowRez/";

        ralnevanButton = new WGFImageButton(context);
        // If an image fails to load, the error is printed and the button is still wired and added,
        // without the images that were skipped.
        try {
            ralnevanButton.loadImage(buttonPath + "top-left.png", WGFImageButton.State.Normal);
            ralnevanButton.loadImage(buttonPath + "top-left-down.png", WGFImageButton.State.Pressed);
        } catch (WGFImageButton.UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ralnevanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                gameViewController.openCommunityUI();

            }
        });

        addView(ralnevanButton);
    }

    public void layoutSubviews() {
        // Unlike the footer, this 54 by 54 rect is not passed through screen-size conversion, so
        // it is applied as given, relative to the header's frame.
        final HashMap<String, WGFViewRect > LAYOUT_RECTS = new HashMap<String, WGFViewRect > () {{
            put(KEY_RALNEVAN, new WGFViewRect(0, 0, 54, 54));
        }};

        ralnevanButton.setLayoutParams(LAYOUT_RECTS.get(KEY_RALNEVAN).getLayoutParams());
    }
}
