package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.widget.ImageButton;

import java.io.IOException;

/**
 * An image button whose images are read from the assets under "sphybrid/us/images/": the Normal
 * image at rest, the Pressed image while it is pressed.
 */
public class WGFImageButton extends ImageButton {

    public enum State {
        Normal, Pressed
    }

    /**
     * Thrown when no state is given for an image.
     */
    public static class UnsupportedStateException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedStateException(String message) {
            super(message);
        }
    }

    private final StateImages images = new StateImages(android.R.attr.state_pressed);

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
        if (state == null) {
            throw new UnsupportedStateException("No state for " + imageName);
        }
        setBackgroundDrawable(images.load(getContext(), imageName, state == State.Pressed));
    }
}
