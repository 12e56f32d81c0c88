/*
 * Builds a non-cancelable error alert for a game that could not be opened and queues it so that
 * closing it schedules the next check.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.AlertDialog;

import com.ralnevan.global.android.Ralnevan;

final class GameOpenErrorRunnable implements Runnable
{
	final GetGameCallback parent;

	GameOpenErrorRunnable(GetGameCallback parent)
	{
		this.parent = parent;
	}

	@Override
	public final void run()
	{
		// The parent chain runs GetGameCallback, CpiClickPingCallback, CpiClickListener,
		// CpiDisplayPingCallback and then the shard.
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.parent.parent.parent.queue.activity);
		builder.setMessage(Ralnevan.__private.getString(Ralnevan.__private.getStringId("error_opening_game")));
		builder.setTitle(Ralnevan.__private.getStringId("error_opening_game"));
		builder.setCancelable(false);
		builder.setPositiveButton(Ralnevan.__private.getStringId("ok"), new GameOpenErrorDismissListener(this));
		parent.parent.parent.parent.queue.showOnUiThread(builder, true);
	}
}
