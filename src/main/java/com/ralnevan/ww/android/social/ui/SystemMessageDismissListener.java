/*
 * OK button for a system message without a link. It only dismisses the dialog, and the alert
 * fragment's dismiss handler then schedules the next check.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.ralnevan.global.android.logging.Logger;

final class SystemMessageDismissListener implements OnClickListener
{
	final USMessageQueueShard queue;

	SystemMessageDismissListener(USMessageQueueShard shard)
	{
		queue = shard;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i)
	{
		Logger.debug("USMessageQueueShard", "SystemMessage dialog dismiss");
		dialog.dismiss();
	}
}
