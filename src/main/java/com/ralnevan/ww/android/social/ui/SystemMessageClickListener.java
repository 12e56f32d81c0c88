/*
 * Handles the view and skip buttons of a system message that carries a link. View opens the link
 * in another activity and ends the flow, while skip moves on to the next message.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.SystemMessage;

final class SystemMessageClickListener implements OnClickListener
{
	final SystemMessage message;

	final USMessageQueueShard queue;

	SystemMessageClickListener(USMessageQueueShard shard, SystemMessage systemMessage)
	{
		queue = shard;
		message = systemMessage;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// This is the 'view' button, which starts another activity.
			Logger.debug("USMessageQueueShard", "SystemMessage dialog open url:" + message.getLinkUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLinkUrl()));
			queue.activity.startActivity(intent);
			// This only clears the flag; the next check waits for a later onPostResume or
			// scheduleCheck.
			queue.clearCheckingFlag();
		} else {
			// The alert was queued without scheduling a check on close, so skipping must schedule
			// the next check itself.
			Logger.debug("USMessageQueueShard", "SystemMessage dismissed, no action performed");
			// Skip
			queue.scheduleCheck();
		}
	}
}
