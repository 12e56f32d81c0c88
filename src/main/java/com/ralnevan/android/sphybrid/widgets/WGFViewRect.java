package com.ralnevan.android.sphybrid.widgets;

/**
 * A rect in layout units: position and size of a view inside a {@link WGFAbsoluteLayout}.
 */
public class WGFViewRect {

    public int x;

    public int y;

    public int width;

    public int height;

    public WGFViewRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
        return new WGFAbsoluteLayout.LayoutParams(x, y, width, height);
    }
}
