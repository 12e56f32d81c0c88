package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Normal and Pressed images of a framework button, read from the assets under
 * "sphybrid/us/images/" and shown as a state list: the Pressed image in the given states, the
 * Normal image otherwise.
 */
final class StateImages {

    /** Asset folder of the framework's images. */
    private static final String IMAGE_BASE = "sphybrid/us/images/";

    private final int[] pressedStates;

    private Drawable normalImage;

    private Drawable pressedImage;

    StateImages(int... pressedStates) {
        this.pressedStates = pressedStates;
    }

    /**
     * Reads the image for the Normal or the Pressed slot.
     *
     * @return the background that shows the images loaded so far
     * @throws IOException when the asset is missing or is no image
     */
    Drawable load(Context context, String imageName, boolean pressed) throws IOException {
        final Drawable image = read(context, imageName);
        if (pressed) {
            pressedImage = image;
        } else {
            normalImage = image;
        }
        final StateListDrawable states = new StateListDrawable();
        if (pressedImage != null) {
            for (int pressedState : pressedStates) {
                states.addState(new int[] { pressedState }, pressedImage);
            }
        }
        if (normalImage != null) {
            states.addState(new int[] {}, normalImage);
        }
        return states;
    }

    private static Drawable read(Context context, String imageName) throws IOException {
        final InputStream in = context.getResources().getAssets().open(IMAGE_BASE + imageName);
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + IMAGE_BASE + imageName);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } finally {
            in.close();
        }
    }
}
