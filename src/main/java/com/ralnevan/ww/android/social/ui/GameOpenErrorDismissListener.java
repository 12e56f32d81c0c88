/*
 * Only dismisses the game-open error dialog. That dialog is queued with dismissOnClose set to
 * true, so its fragment's dismiss handler then schedules the next message check.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.ralnevan.global.android.logging.Logger;

final class GameOpenErrorDismissListener implements OnClickListener
{
	final GameOpenErrorRunnable parent;

	GameOpenErrorDismissListener(GameOpenErrorRunnable runnable)
	{
		this.parent = runnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i)
	{
		Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
		dialog.dismiss();
	}
}
