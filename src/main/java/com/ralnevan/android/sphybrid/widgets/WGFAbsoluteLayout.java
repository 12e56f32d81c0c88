package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A layout that places each child at an absolute x, y with a fixed width and height. Its layout
 * params are frame layout params (top-left gravity, left and top margins), so the layout itself
 * can also sit in a frame layout such as the window's content view.
 */
public class WGFAbsoluteLayout extends FrameLayout {

    public WGFAbsoluteLayout(Context context) {
        super(context);
    }

    /**
     * Places this view at x, y with the given size in its parent.
     */
    public void setLayoutFrame(int x, int y, int width, int height) {
        setLayoutParams(new LayoutParams(x, y, width, height));
    }

    /**
     * Position and size of a child: x, y, width, height.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public LayoutParams(int x, int y, int width, int height) {
            super(width, height, Gravity.TOP | Gravity.LEFT);
            this.leftMargin = x;
            this.topMargin = y;
        }
    }
}
