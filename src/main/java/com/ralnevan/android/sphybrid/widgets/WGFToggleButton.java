package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

import java.io.IOException;

/**
 * A toggle button drawn with images from the assets under "sphybrid/us/images/": the Normal image
 * when unchecked, the Pressed image while checked or pressed.
 */
public class WGFToggleButton extends ToggleButton {

    public enum State {
        Normal, Pressed
    }

    /**
     * Thrown for a state this button has no image slot for. Not related to
     * {@link WGFImageButton.UnsupportedStateException}.
     */
    public static class UnsupportedStateException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedStateException(String message) {
            super(message);
        }
    }

    private Drawable normalImage;

    private Drawable pressedImage;

    public WGFToggleButton(Context context) {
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
            normalImage = WGFImageButton.readImage(getContext(), imageName);
        } else if (state == State.Pressed) {
            pressedImage = WGFImageButton.readImage(getContext(), imageName);
        } else {
            throw new UnsupportedStateException("Unsupported state: " + state);
        }
        setBackgroundDrawable(WGFImageButton.buildStates(normalImage, pressedImage,
                android.R.attr.state_checked, android.R.attr.state_pressed));
    }
}
