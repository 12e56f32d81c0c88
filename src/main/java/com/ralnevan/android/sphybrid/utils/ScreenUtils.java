package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.view.Display;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen size of the device and the scaling of rects laid out on the 480x800 portrait design
 * frame.
 */
public final class ScreenUtils {

    /** Width of the design frame. */
    private static final float DESIGN_WIDTH = 480f;

    /** Height of the design frame. */
    private static final float DESIGN_HEIGHT = 800f;

    /** Until init runs, rects keep their design size. */
    private static int screenWidth = (int) DESIGN_WIDTH;

    private static int screenHeight = (int) DESIGN_HEIGHT;

    private ScreenUtils() {
    }

    /**
     * Records the screen size, always in portrait: the shorter side is the width.
     */
    public static void init(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        if (display.getHeight() < display.getWidth()) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * Returns a new map with the same keys whose rects are scaled from the design frame to the
     * screen: x and width by the width ratio, y and height by the height ratio.
     */
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
        final float ws = screenWidth / DESIGN_WIDTH;
        final float hs = screenHeight / DESIGN_HEIGHT;
        final HashMap<String, WGFViewRect> result = new HashMap<String, WGFViewRect>();
        for (Map.Entry<String, WGFViewRect> entry : rects.entrySet()) {
            final WGFViewRect rect = entry.getValue();
            result.put(entry.getKey(), new WGFViewRect((int) (rect.x * ws), (int) (rect.y * hs),
                    (int) (rect.width * ws), (int) (rect.height * hs)));
        }
        return result;
    }
}
