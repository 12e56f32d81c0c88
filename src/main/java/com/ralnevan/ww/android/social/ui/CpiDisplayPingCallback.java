/*
 * Receives the display ping result for a CPI message and holds what the later click and dismiss
 * pings need. On success, or when the message forces display, it attaches one listener to both
 * buttons and queues the alert. Otherwise the message is dropped and the queue moves on.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.AlertDialog.Builder;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.ww.android.social.SocialApi;

final class CpiDisplayPingCallback implements SocialApi.PingCallback
{
	final Builder builder;

	final CpiMessage cpiMessage;

	final USMessageQueueShard queue;

	final String cpiId;

	final Ralnevan ralnevan;

	final String userId;

	CpiDisplayPingCallback(USMessageQueueShard shard, CpiMessage cpi, Ralnevan instance, String id, String user, Builder alertBuilder)
	{
		queue = shard;
		cpiMessage = cpi;
		ralnevan = instance;
		cpiId = id;
		userId = user;
		builder = alertBuilder;
	}

	@Override
	public final void onPingComplete(SimpleAPIStatus status, Error err)
	{
		// For example, a failed ping with forceDisplay set to true still shows the alert.
		if (status != SimpleAPIStatus.success && !cpiMessage.forceDisplay) {
			Logger.warn("USMessageQueueShard", "CPI display ping failed", err);
			queue.scheduleCheck();
		}
		else {
			// This is the second step in a user interaction flow.
			Logger.debug("USMessageQueueShard", "CPI display ping succeeded");
			CpiClickListener l = new CpiClickListener(this);
			builder.setPositiveButton(cpiMessage.getPositiveButtonText(), l);
			builder.setNegativeButton(cpiMessage.getNegativeButtonText(), l);
			// Passing false means closing the alert does not schedule a check; the button listener
			// decides how the flow continues.
			queue.showOnUiThread(builder, false);
		}
	}
}
