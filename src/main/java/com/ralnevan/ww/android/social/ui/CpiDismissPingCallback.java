/*
 * Only logs the result of the dismiss ping; the next message check is scheduled by
 * CpiClickListener, not here.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.social.SocialApi;

final class CpiDismissPingCallback implements SocialApi.PingCallback
{
	CpiDismissPingCallback(CpiClickListener parent)
	{
		this.parent = parent;
	}

	final CpiClickListener parent;

	@Override
	public final void onPingComplete(SimpleAPIStatus status, Error err)
	{
		Logger.debug("USMessageQueueShard", "CPI display ping complete:" + status);
	}
}
