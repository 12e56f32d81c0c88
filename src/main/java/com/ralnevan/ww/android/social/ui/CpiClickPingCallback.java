/*
 * Once the click ping finishes, looks up the CPI message's game and hands the result to
 * GetGameCallback, which tries to open it in the market.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.ww.android.social.SocialApi;

final class CpiClickPingCallback implements SocialApi.PingCallback
{
	final CpiClickListener parent;

	CpiClickPingCallback(CpiClickListener parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onPingComplete(SimpleAPIStatus status, Error err)
	{
		Logger.debug("USMessageQueueShard", "CPI click ping complete:" + status);
		// This runs whatever the ping status is, so a failed click ping still goes on to open the
		// game.
		Games.getGame(
				parent.parent.cpiMessage.getGameId(),
				new GetGameCallback(this)
		);
	}
}
