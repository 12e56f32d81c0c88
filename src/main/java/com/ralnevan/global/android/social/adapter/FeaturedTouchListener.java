/*
 * Passes every touch on the featured image to the GamesAdapter's gesture detector, which turns
 * flings into featured-game changes; returning true consumes the touch.
 */
package com.ralnevan.global.android.social.adapter;

import android.view.MotionEvent;
import android.view.View;

final class FeaturedTouchListener implements View.OnTouchListener {

    final GamesAdapter gamesAdapter;

    FeaturedTouchListener(GamesAdapter gamesAdapter) {
        this.gamesAdapter = gamesAdapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gamesAdapter.gestureDetector.onTouchEvent(event);
        return true;
    }
}
