/*
 * Receives the game lookup for a clicked CPI message and tries to open the game in the market.
 * Success clears the checking flag without scheduling another check. A failed lookup, or an open
 * that throws, instead posts an error alert to the UI thread.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Games;

final class GetGameCallback implements Games.IGetGameCallback
{
	final CpiClickPingCallback parent;

	GetGameCallback(CpiClickPingCallback parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onGetGameComplete(SimpleAPIStatus status, Error err, Game game)
	{
		Logger.debug("USMessageQueueShard", "Get Game complete:" + status);
		boolean openedInMarket = true;
		if (status == SimpleAPIStatus.success) {
			Logger.debug("USMessageQueueShard", "Open game :" + game.getPackageName());
			try {
				Games.openGameInMarket(parent.parent.parent.queue.activity, game);
				// This line is reached only when openGameInMarket did not throw, so the flag stays
				// true on any failure and routes to the error alert.
				openedInMarket = false;

				// Clear the checking flag to allow checking for other messages.
				parent.parent.parent.queue.clearCheckingFlag();
			} catch (Error e) {
				Logger.warn("USMessageQueueShard", "OpenGameInMarket failed.", e);
			}
		}
		else {
			Logger.warn("USMessageQueueShard", "Error retrieving game info", err);
		}
		if (openedInMarket) {
			Logger.debug("USMessageQueueShard", "Not openend in market");
			// Dismissing the error alert schedules the next check.
			parent.parent.parent.queue.activity.runOnUiThread(new GameOpenErrorRunnable(this));
		}
	}
}
