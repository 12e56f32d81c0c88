/*
 * Wraps a queue's checkMessage call in a Runnable so it can be posted to the UI thread.
 */
package com.ralnevan.ww.android.social.ui;

final class CheckMessageRunnable implements Runnable
{
	final USMessageQueueShard queue;

	CheckMessageRunnable(USMessageQueueShard shard)
	{
		queue = shard;
	}

	@Override
	public final void run()
	{
		queue.checkMessage();
	}
}
