/*
 * Builds the bottom navigation strip of the game screen: four image buttons that each hide the
 * menu and settings panels and send the controller's web view to a page, plus a toggle button that
 * opens or closes the menu panel. Button images and the strip background are read from app assets
 * when the view is built, and click handlers capture the controller's menu and settings views at
 * that moment. The controller places the strip with setLayoutFrame and then calls layoutSubviews,
 * which spreads the five buttons across it from a fixed design grid converted to screen size.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.d2.view.GameMenuView;
import com.ralnevan.android.d2.view.SettingView;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFToggleButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class GameFooterView extends WGFAbsoluteLayout {

    protected GameViewController gameViewController;

    /**
     * Keys that pair each button with its design rectangle in layoutSubviews; the map is rebuilt
     * on every call, so these keys are the only link between a rect and its button.
     */
    private static String KEY_CUSTOM1 = "customButton1";
    private static String KEY_CUSTOM2 = "customButton2";
    private static String KEY_CUSTOM3 = "customButton3";
    private static String KEY_CUSTOM4 = "customButton4";
    private static String KEY_CUSTOM5 = "customButton5";

    private WGFImageButton customButton1;
    private WGFImageButton customButton2;
    private WGFImageButton customButton3;
    private WGFImageButton customButton4;
    private WGFToggleButton customButton5;

    /**
     * The controller must already have built its menu and settings views, because createView wires
     * the click handlers, which read those views once and keep them. GameViewController builds
     * both before calling createFooterView.
     */
    public GameFooterView(final Context context,
                          final GameViewController gameViewController) {
        super(context);
        this.gameViewController = gameViewController;
        createView(context);
    }

    protected void createView(final Context context) {
        customButton1 = new WGFImageButton(context);
        customButton2 = new WGFImageButton(context);
        customButton3 = new WGFImageButton(context);
        customButton4 = new WGFImageButton(context);
        customButton5 = new WGFToggleButton(context);
        // All image loads share one try block, so the first failed load skips every later load and
        // the toggle's text reset. The error is only printed, and the buttons are still wired and
        // added without the images that were skipped.
        try {
            customButton1.loadImage("footer_icon01.png", WGFImageButton.State.Normal);
            customButton2.loadImage("footer_icon02.png", WGFImageButton.State.Normal);
            customButton3.loadImage("footer_icon03.png", WGFImageButton.State.Normal);
            customButton4.loadImage("footer_icon04.png", WGFImageButton.State.Normal);
            customButton5.loadImage("footer_icon05.png", WGFToggleButton.State.Normal);

            customButton1.loadImage("footer_icon01_on.png", WGFImageButton.State.Pressed);
            customButton2.loadImage("footer_icon02_on.png", WGFImageButton.State.Pressed);
            customButton3.loadImage("footer_icon03_on.png", WGFImageButton.State.Pressed);
            customButton4.loadImage("footer_icon04_on.png", WGFImageButton.State.Pressed);
            customButton5.loadImage("footer_icon05_on.png", WGFToggleButton.State.Pressed);

            // Clearing all three texts stops the toggle button from drawing its on/off label, so
            // only its Normal and Pressed images show.
            customButton5.setText("");
            customButton5.setTextOn("");
            customButton5.setTextOff("");
        } catch (WGFImageButton.UnsupportedStateException e) {
            e.printStackTrace();
        } catch (WGFToggleButton.UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Buttons are added in left-to-right order, but their positions come only from
        // layoutSubviews; until it runs they have no layout rects.
        setCustomEventHandlers();
        addView(customButton1);
        addView(customButton2);
        addView(customButton3);
        addView(customButton4);
        addView(customButton5);
        loadBackgroundImage("footer_bg.png");
    }

    public void setMenuChecked(final boolean isChecked){
        customButton5.setChecked(isChecked);
    }

    public void setMenuPressed(final boolean isPressed) {
    }

    public void layoutSubviews() {
        // Design rects are 95 by 95 and sit side by side with no gaps: x = 3, 98, 193, 288 and
        // 383, so the last button ends at 383 + 95 = 478. All of them sit at the top of the strip.
        final HashMap<String, WGFViewRect > LAYOUT_RECTS = new HashMap<String, WGFViewRect > () {{
            put(KEY_CUSTOM1, new WGFViewRect(3, 0, 95, 95));
            put(KEY_CUSTOM2, new WGFViewRect(98, 0, 95, 95));
            put(KEY_CUSTOM3, new WGFViewRect(193, 0, 95, 95));
            put(KEY_CUSTOM4, new WGFViewRect(288, 0, 95, 95));
            put(KEY_CUSTOM5, new WGFViewRect(383, 0, 95, 95));
        }};

        // ScreenUtils converts the design-space rects into a new map with the same keys. Each get
        // below relies on all five keys surviving that conversion, or the chained getLayoutParams
        // call fails.
        final HashMap<String, WGFViewRect > rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);

        customButton1.setLayoutParams(rects.get(KEY_CUSTOM1).getLayoutParams());
        customButton2.setLayoutParams(rects.get(KEY_CUSTOM2).getLayoutParams());
        customButton3.setLayoutParams(rects.get(KEY_CUSTOM3).getLayoutParams());
        customButton4.setLayoutParams(rects.get(KEY_CUSTOM4).getLayoutParams());
        customButton5.setLayoutParams(rects.get(KEY_CUSTOM5).getLayoutParams());
    }

    /**
     * Handlers for buttons one to four close both panels before loading a page, so a new page
     * never opens under a panel. Each passes a relative path with a From=foot query through
     * GameUtil.getRealURL.
     */
    private void setCustomEventHandlers() {
        final GameMenuView menu = gameViewController.getMenuView();
        final SettingView setting = gameViewController.getSettingView();
        customButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.hide();
                setting.hide();

                gameViewController.loadURL(GameUtil.getRealURL("_gcard_my_room?From=foot"));

            }
        });

        customButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.hide();
                setting.hide();

                gameViewController.loadURL(GameUtil.getRealURL("_gcard_my_mission?From=foot"));
            }
        });

        customButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.hide();
                setting.hide();

                gameViewController.loadURL(GameUtil.getRealURL("_gcard_cards?From=foot"));
            }
        });

        customButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.hide();
                setting.hide();

                gameViewController.loadURL(GameUtil.getRealURL("_gcard_gachas?From=foot"));
            }
        });

        // set menu toggle button
        customButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle tests the menu's current visibility rather than its own checked
                // state. A visible menu is hidden; otherwise settings are hidden first so the two
                // panels never show together.
                if(menu.getVisibility() == View.VISIBLE) {
                    menu.hide();
                }
                else {
                    setting.hide();
                    menu.show();
                }
            }
        });
    }

    public void loadBackgroundImage(String imageName)
    {
        try {
            // The image name is joined to a fixed asset folder prefix. If opening or closing the
            // stream throws IOException, the error is printed and the strip keeps whatever
            // background it had before.
            InputStream inStream = getContext().getResources().getAssets().open("sphybrid/us/images/"+imageName);
            Bitmap bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
            final BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            this.setBackgroundDrawable(bitmapDrawable);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
