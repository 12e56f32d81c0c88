package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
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
     * Thrown when no state is given for an image. Not related to
     * {@link WGFImageButton.UnsupportedStateException}.
     */
    public static class UnsupportedStateException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedStateException(String message) {
            super(message);
        }
    }

    private final StateImages images = new StateImages(android.R.attr.state_checked,
            android.R.attr.state_pressed);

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
        if (state == null) {
            throw new UnsupportedStateException("No state for " + imageName);
        }
        setBackgroundDrawable(images.load(getContext(), imageName, state == State.Pressed));
    }
}
