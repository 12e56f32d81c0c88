/*
 * Handles both buttons of the CPI alert by sending a click or dismiss ping with the message's CPI
 * id, user and source tag. A click goes on to open the game, and a dismiss moves on to the next
 * queued message.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.ww.android.social.SocialApi;

final class CpiClickListener implements OnClickListener
{
	final CpiDisplayPingCallback parent;

	CpiClickListener(CpiDisplayPingCallback displayCallback)
	{
		this.parent = displayCallback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// Any button other than the positive one counts as a dismiss.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Positive button clicked
			SocialApi.sendCpiPing(
					Ralnevan.__private.createDefaultNetworkRequest(),
					Ralnevan.__private.getSocialServerUrl(),
					parent.ralnevan.getAppKey(),
					"click",
					parent.cpiId,
					parent.userId,
					parent.queue.sourceTag,
					new CpiClickPingCallback(this)
			);
		}
		else {
			SocialApi.sendCpiPing(
					Ralnevan.__private.createDefaultNetworkRequest(),
					Ralnevan.__private.getSocialServerUrl(),
					parent.ralnevan.getAppKey(),
					"dismiss",
					parent.cpiId,
					parent.userId,
					parent.queue.sourceTag,
					new CpiDismissPingCallback(this)
			);
			// The alert was queued without scheduling a check on close, so this call is what
			// restarts the queue after a dismiss.
			parent.queue.scheduleCheck();
		}
	}
}
