package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image button whose images are read from the assets under "sphybrid/us/images/": the Normal
 * image at rest, the Pressed image while it is pressed.
 */
public class WGFImageButton extends ImageButton {

    /** Asset folder of the framework's images. */
    static final String IMAGE_BASE = "sphybrid/us/images/";

    public enum State {
        Normal, Pressed
    }

    /**
     * Thrown for a state this button has no image slot for.
     */
    public static class UnsupportedStateException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedStateException(String message) {
            super(message);
        }
    }

    private Drawable normalImage;

    private Drawable pressedImage;

    public WGFImageButton(Context context) {
        super(context);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Loads the named image for the state and shows it from now on.
     *
     * @throws IOException when the asset is missing or is no image
     */
    public void loadImage(String imageName, State state) throws UnsupportedStateException, IOException {
        if (state == State.Normal) {
            normalImage = readImage(getContext(), imageName);
        } else if (state == State.Pressed) {
            pressedImage = readImage(getContext(), imageName);
        } else {
            throw new UnsupportedStateException("Unsupported state: " + state);
        }
        setBackgroundDrawable(buildStates(normalImage, pressedImage, android.R.attr.state_pressed));
    }

    /**
     * Reads an image from the framework's asset folder.
     */
    static Drawable readImage(Context context, String imageName) throws IOException {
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

    /**
     * The pressed image for each of the given states, the normal image otherwise. A missing image
     * leaves its slot out.
     */
    static StateListDrawable buildStates(Drawable normal, Drawable pressed, int... pressedStates) {
        final StateListDrawable states = new StateListDrawable();
        if (pressed != null) {
            for (int pressedState : pressedStates) {
                states.addState(new int[] { pressedState }, pressed);
            }
        }
        if (normal != null) {
            states.addState(new int[] {}, normal);
        }
        return states;
    }
}
