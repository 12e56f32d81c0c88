/*
 * Redraws the games list on the UI thread after row 0 moves to the next featured game.
 */
package com.ralnevan.global.android.social.adapter;

final class NextFeaturedRunnable implements Runnable {

    final GamesAdapter adapter;

    NextFeaturedRunnable(GamesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
