/*
 * Redraws the games list on the UI thread after a backward fling puts the previous featured game
 * in row 0.
 */
package com.ralnevan.global.android.social.adapter;

final class PreviousFeaturedRunnable implements Runnable {

    final GamesAdapter adapter;

    PreviousFeaturedRunnable(GamesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
