/*
 * Builds a pop-up game menu: a background panel in three strips with a three-by-three grid of
 * image buttons over it. The first button opens the settings view, and each other button loads a
 * game page URL through the GameViewController; every button hides the menu first. show and hide
 * switch visibility and keep the footer's menu toggle in step. A tap outside the panel hides the
 * menu, while taps on the panel itself are swallowed. layoutSubviews places all twelve views from
 * fixed design coordinates converted to the screen.
 */
package com.ralnevan.android.d2.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.ww.a819.d2_android.R;

import java.io.IOException;
import java.util.HashMap;

public class GameMenuView extends WGFAbsoluteLayout {
    /**
     * Keys into the layout map built in layoutSubviews; each one names one child view.
     */
    private static String BG_TOP = "topBackground";

    private static String BG_MIDDLE = "middleBackground";

    private static String BG_BOTTOM = "bottomBackground";

    private static String MENU_BUTTON1 = "menuButton1";

    private static String MENU_BUTTON2 = "menuButton2";

    private static String MENU_BUTTON3 = "menuButton3";

    private static String MENU_BUTTON4 = "menuButton4";

    private static String MENU_BUTTON5 = "menuButton5";

    private static String MENU_BUTTON6 = "menuButton6";

    private static String MENU_BUTTON7 = "menuButton7";

    private static String MENU_BUTTON8 = "menuButton8";

    private static String MENU_BUTTON9 = "menuButton9";

    private ImageView topBackgroundView;

    private ImageView middleBackgroundView;

    private ImageView bottomBackgroundView;

    private WGFImageButton menu1Button;

    private WGFImageButton menu2Button;

    private WGFImageButton menu3Button;

    private WGFImageButton menu4Button;

    private WGFImageButton menu5Button;

    private WGFImageButton menu6Button;

    private WGFImageButton menu7Button;

    private WGFImageButton menu8Button;

    private WGFImageButton menu9Button;

    /**
     * Used by the click listeners when they fire and by show and hide for the settings and footer
     * views.
     */
    protected GameViewController gameViewController;

    /**
     * Loaded once in createView and replayed on every show.
     */
    private Animation menuAnimation;

    public GameMenuView(Context context, GameViewController gameViewController) {
        super(context);
        // Must be assigned before createView, whose click listeners use it.
        this.gameViewController = gameViewController;
        createView(context);
    }

    protected void createView(Context context) {
        // background images
        topBackgroundView = new ImageView(context);
        middleBackgroundView = new ImageView(context);
        bottomBackgroundView = new ImageView(context);
        // FIT_XY stretches each background image to whatever rect layoutSubviews assigns, so the
        // strips fill their slots whatever the image size.
        topBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        middleBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        bottomBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

        // menu buttons
        menu1Button = new WGFImageButton(context);
        menu2Button = new WGFImageButton(context);
        menu3Button = new WGFImageButton(context);
        menu4Button = new WGFImageButton(context);
        menu5Button = new WGFImageButton(context);
        menu6Button = new WGFImageButton(context);
        menu7Button = new WGFImageButton(context);
        menu8Button = new WGFImageButton(context);
        menu9Button = new WGFImageButton(context);

        // menu animation
        menuAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.menu);

        // All loads share one try: if one image fails, the loads after it are skipped, yet
        // handlers are still set and every view is still added, some possibly without an image.
        try {
            // load images
            GameUtil.loadImage(context, topBackgroundView, "menu_bg_01.png");
            GameUtil.loadImage(context, middleBackgroundView, "menu_bg_03.png");
            GameUtil.loadImage(context, bottomBackgroundView, "menu_bg_02.png");
            menu1Button.loadImage("menu_icon_setting.png", WGFImageButton.State.Normal);
            menu2Button.loadImage("menu_icon_information.png", WGFImageButton.State.Normal);
            menu3Button.loadImage("menu_icon_help.png", WGFImageButton.State.Normal);
            menu4Button.loadImage("menu_icon_battle.png", WGFImageButton.State.Normal);
            menu5Button.loadImage("menu_icon_assemble.png", WGFImageButton.State.Normal);
            menu6Button.loadImage("menu_icon_allies.png", WGFImageButton.State.Normal);
            menu7Button.loadImage("menu_icon_item.png", WGFImageButton.State.Normal);
            menu8Button.loadImage("menu_icon_collection.png", WGFImageButton.State.Normal);
            menu9Button.loadImage("menu_icon_forums.png", WGFImageButton.State.Normal);

            menu1Button.loadImage("menu_icon_setting_on.png", WGFImageButton.State.Pressed);
            menu2Button.loadImage("menu_icon_information_on.png", WGFImageButton.State.Pressed);
            menu3Button.loadImage("menu_icon_help_on.png", WGFImageButton.State.Pressed);
            menu4Button.loadImage("menu_icon_battle_on.png", WGFImageButton.State.Pressed);
            menu5Button.loadImage("menu_icon_assemble_on.png", WGFImageButton.State.Pressed);
            menu6Button.loadImage("menu_icon_allies_on.png", WGFImageButton.State.Pressed);
            menu7Button.loadImage("menu_icon_item_on.png", WGFImageButton.State.Pressed);
            menu8Button.loadImage("menu_icon_collection_on.png", WGFImageButton.State.Pressed);
            menu9Button.loadImage("menu_icon_forums_on.png", WGFImageButton.State.Pressed);
        } catch (WGFImageButton.UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setCustomEventHandlers();

        // Backgrounds are added first so the buttons, added later, draw on top of the panel.
        addView(topBackgroundView);
        addView(middleBackgroundView);
        addView(bottomBackgroundView);
        addView(menu1Button);
        addView(menu2Button);
        addView(menu3Button);
        addView(menu4Button);
        addView(menu5Button);
        addView(menu6Button);
        addView(menu7Button);
        addView(menu8Button);
        addView(menu9Button);
    }

    /**
     * Double-brace initialization creates an anonymous HashMap subclass, which is Serializable,
     * hence the serial warning suppression.
     */
    @SuppressWarnings("serial")
    public void layoutSubviews() {
        // Rebuilt on every call. Read as x, y, width and height, the strips stack exactly
        // (220+35=255, 255+375=630, 630+57=687). The 136-square buttons sit in columns at x 25,
        // 172 and 319 (147 apart) and rows at y 230, 367 and 504 (137 apart), so the grid spans x
        // 25 to 455 and y 230 to 640, inside the panel's x 15 to 465 and y 220 to 687.
        HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {
            {
                put(BG_TOP, new WGFViewRect(15, 220, 450, 35));
                put(BG_MIDDLE, new WGFViewRect(15, 255, 450, 375));
                put(BG_BOTTOM, new WGFViewRect(15, 630, 450, 57));
                put(MENU_BUTTON1, new WGFViewRect(25, 230, 136, 136));
                put(MENU_BUTTON2, new WGFViewRect(172, 230, 136, 136));
                put(MENU_BUTTON3, new WGFViewRect(319, 230, 136, 136));
                put(MENU_BUTTON4, new WGFViewRect(25, 367, 136, 136));
                put(MENU_BUTTON5, new WGFViewRect(172, 367, 136, 136));
                put(MENU_BUTTON6, new WGFViewRect(319, 367, 136, 136));
                put(MENU_BUTTON7, new WGFViewRect(25, 504, 136, 136));
                put(MENU_BUTTON8, new WGFViewRect(172, 504, 136, 136));
                put(MENU_BUTTON9, new WGFViewRect(319, 504, 136, 136));
            }
        };

        // Every key must come back in the converted map; a missing key makes rects.get return null
        // and the getLayoutParams call below fail.
        HashMap<String, WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);

        // Layout params are replaced, not adjusted, so calling this again re-applies the same
        // converted positions.
        topBackgroundView.setLayoutParams(rects.get(BG_TOP).getLayoutParams());
        middleBackgroundView.setLayoutParams(rects.get(BG_MIDDLE).getLayoutParams());
        bottomBackgroundView.setLayoutParams(rects.get(BG_BOTTOM).getLayoutParams());
        menu1Button.setLayoutParams(rects.get(MENU_BUTTON1).getLayoutParams());
        menu2Button.setLayoutParams(rects.get(MENU_BUTTON2).getLayoutParams());
        menu3Button.setLayoutParams(rects.get(MENU_BUTTON3).getLayoutParams());
        menu4Button.setLayoutParams(rects.get(MENU_BUTTON4).getLayoutParams());
        menu5Button.setLayoutParams(rects.get(MENU_BUTTON5).getLayoutParams());
        menu6Button.setLayoutParams(rects.get(MENU_BUTTON6).getLayoutParams());
        menu7Button.setLayoutParams(rects.get(MENU_BUTTON7).getLayoutParams());
        menu8Button.setLayoutParams(rects.get(MENU_BUTTON8).getLayoutParams());
        menu9Button.setLayoutParams(rects.get(MENU_BUTTON9).getLayoutParams());
    }

    private void setCustomEventHandlers() {
        // Each button handler hides the menu before acting, so the menu is already gone when the
        // settings view or new page shows.
        menu1Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.getSettingView().show();
            }
        });

        menu2Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                // The remaining handlers differ only in the server path passed to getRealURL.
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_info_list"));
            }
        });

        menu3Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_help"));
            }
        });

        menu4Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_fight"));
            }
        });

        menu5Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_units"));
            }
        });

        menu6Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_friend"));
            }
        });

        menu7Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_itemshops"));
            }
        });

        menu8Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_collection_top"));
            }
        });

        menu9Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GameMenuView.this.hide();
                gameViewController.loadURL(GameUtil.getRealURL("_gcard_bbs_list"));
            }
        });

        // Returning true consumes the touch on the panel, so it never reaches this layout's
        // onTouchEvent and tapping the panel does not close the menu.
        topBackgroundView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        middleBackgroundView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        bottomBackgroundView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached for touches that no child consumed, that is, outside the panel and buttons; such
        // a touch closes the menu, and returning true marks it handled here.
        this.hide();
        return true;
    }

    public void show() {
        // The animation starts before the view is made visible, and the footer's menu toggle is
        // checked to match.
        this.startAnimation(menuAnimation);
        this.setVisibility(VISIBLE);
        gameViewController.getFooterView().setMenuChecked(true);
    }

    public void hide() {
        // Hides at once with no animation; GONE also takes the view out of layout, and the footer
        // toggle is unchecked.
        this.setVisibility(GONE);
        gameViewController.getFooterView().setMenuChecked(false);
    }
}
