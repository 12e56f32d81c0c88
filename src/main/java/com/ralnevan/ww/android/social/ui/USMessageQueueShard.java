/*
 * Takes messages one at a time from the shared message queue and shows each as an alert on the
 * current activity, gated by resume and pause. checkMessage claims the checkingMessage flag, shows
 * a progress dialog, and either queues an alert directly or, for CPI messages, first waits for a
 * display ping. Alerts go through showOnUiThread and queueAlert, which keep one pending builder
 * until the shard is resumed. Each flow ends by clearing the flag or calling scheduleCheck, and an
 * empty queue hides the progress dialog and notifies the callback.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.us.android.data.Message;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.social.SocialApi;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shard of the message queue consumer, responsible for handling message queue consumption during current activity lifecycle.
 */
public final class USMessageQueueShard extends ActivityLifeCycleListener
{

	@PrivateAPI
	public interface IUSMessageQueueCallback
	{
		void onQueueEmpty();
	}

	private IUSMessageQueueCallback callback;

	Activity activity;

	/**
	 * True while one message's flow is running; checkMessage returns early while it is set, so
	 * only one alert flow runs at a time.
	 */
	private AtomicBoolean checkingMessage = new AtomicBoolean();

	/**
	 * Tracks whether the shard is between resume and pause, and also serves as the lock that pairs
	 * this state with the pending alert fields.
	 */
	private AtomicBoolean resumed = new AtomicBoolean();

	private ProgressDialogFragment progressDialog;

	private Message currentMessage;

	private AlertDialogFragment alertFragment;

	/**
	 * The pending alert and whether closing it should schedule the next check are held in a single
	 * slot, so a newer alert replaces one not yet shown.
	 */
	private boolean nextDismissOnClose;

	private Builder nextAlertBuilder;

	/**
	 * Sent as the source tag with every CPI ping.
	 */
	String sourceTag = "startup";

	public USMessageQueueShard(Activity activity, IUSMessageQueueCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Runs the resume steps directly: it marks the shard resumed, shows any pending alert, then
	 * checks the queue.
	 */
	public final void activate()
	{
		onResume2();
		onPostResume();
	}

	/**
	 * Returns true and sets currentMessage when a message was taken; otherwise currentMessage
	 * stays null, on an empty queue or an interrupted take.
	 */
	private boolean loadNextMessage()
	{
		currentMessage = null;
		BlockingQueue<Message> messageQueue = MessageQueueController.getInstance().getMessageQueue();
		// Peeking first keeps take, which blocks on an empty queue, from waiting here.
		if (messageQueue.peek() != null) {
			try {
				currentMessage = messageQueue.take();
			} catch (InterruptedException e) {
				Logger.warn("USMessageQueueShard", "Interrupted", e);
			}
		}
		return currentMessage != null;
	}

	final void clearCheckingFlag()
	{
		checkingMessage.set(false);
	}

	/**
	 * The flag is cleared before posting so the posted checkMessage can claim it for the next
	 * message.
	 */
	final void scheduleCheck()
	{
		clearCheckingFlag();
		activity.runOnUiThread(new CheckMessageRunnable(this));
	}

	final void checkMessage()
	{
		Logger.debug("USMessageQueueShard", "checkMessage");
		// Previous flow ended (or this is the first message to check)
		if (!checkingMessage.compareAndSet(false, true)) {
			return;
		}

		if (loadNextMessage()) {
			if (progressDialog == null) {
				progressDialog = ProgressDialogFragment.newInstance();
			}
			if (!progressDialog.isVisible()) {
				Logger.debug("USMessageQueueShard", "Displaying progress dialog");
				progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");
			}

			// Set for any message that cannot be shown, so the queue skips it and goes on.
			boolean hasError = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (currentMessage instanceof SystemMessage) {
				SystemMessage sysMsg = (SystemMessage) currentMessage;
				setTitleAndMessage(builder, sysMsg);
				// A non-empty link gets view and skip buttons that decide how to continue;
				// otherwise there is a single OK button and closing the alert schedules the next
				// check.
				if (sysMsg.getLinkUrl().length() != 0) {
					SystemMessageClickListener l = new SystemMessageClickListener(this, sysMsg);
					builder.setPositiveButton(Ralnevan.__private.getStringId("systemmessage_alert_view_button"), l);
					builder.setNegativeButton(Ralnevan.__private.getStringId("systemmessage_alert_skip_button"), l);
					showOnUiThread(builder, false);
				} else {
					SystemMessageDismissListener l = new SystemMessageDismissListener(this);
					builder.setPositiveButton(Ralnevan.__private.getStringId("ok"), l);
					showOnUiThread(builder, true);
				}
			} else if (currentMessage instanceof CpiMessage) {
				// This stays true unless the display ping is actually sent, and the alert itself
				// is shown later by CpiDisplayPingCallback.
				hasError = true;
				final CpiMessage cpi = (CpiMessage) currentMessage;
				setTitleAndMessage(builder, cpi);
				final Ralnevan ralnevan = Ralnevan.getInstance();
				final String cpiId = cpi.getCpiId();
				final User user = Ralnevan.__private.getSession().getUser();
				// Without a user there is no id to ping with, so the message is skipped.
				if(user == null)
				{
					hasError = true;
					Logger.error("USMessageQueueShard", "Current user object null.");
				} else {
					String uid = user.getId();
					SocialApi.sendCpiPing(
							Ralnevan.__private.createDefaultNetworkRequest(),
							Ralnevan.__private.getSocialServerUrl(),
							ralnevan.getAppKey(),
							"display",
							cpiId,
							uid,
							sourceTag,
							new CpiDisplayPingCallback(this, cpi, ralnevan, cpiId, uid, builder)
					);
					hasError = false;
				}
			} else {
				hasError = true;
			}

			if (hasError) {
				Logger.error("USMessageQueueShard", "Error. ignoring" + currentMessage);
				// Keep going
				scheduleCheck();
			}
		} else {
			// On an empty queue the flag is released so a later call can start again, the progress
			// dialog is hidden and the callback is told.
			Logger.debug("USMessageQueueShard", "checkMessage no more messages");
			clearCheckingFlag();
			if (progressDialog != null) try {
				progressDialog.dismissQuietly();
			} catch (Exception e) {
				Logger.warn("USMessageQueueShard", "Exception when dismissing dialog", e);
			}
			callback.onQueueEmpty();
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		Logger.debug("USMessageQueueShard", "onStart");
	}

	@Override
	public final void onResume2()
	{
		super.onResume2();
		Logger.debug("USMessageQueueShard", "onResume");
		// The flag is set under the same lock queueAlert holds, so a pending alert is either shown
		// there or left for onPostResume.
		synchronized (resumed) {
			resumed.set(true);
		}
	}

	@Override
	public final void onPostResume()
	{
		super.onPostResume();
		showNextAlert();
		checkMessage();
	}

	@Override
	public final void onPause2()
	{
		Logger.debug("USMessageQueueShard", "onPause");
		synchronized (resumed) {
			resumed.set(false);
		}
		super.onPause2();
	}

	@Override
	public final void onStop()
	{
		Logger.debug("USMessageQueueShard", "onStop");
		super.onStop();
	}

	@Override
	public final void onDestroy()
	{
		Logger.debug("USMessageQueueShard", "onDestroy");
		// Releases the flag so a flow cut off by destruction does not block later checks.
		checkingMessage.set(false);
		super.onDestroy();
	}

	private static void setTitleAndMessage(Builder builder, Message message)
	{
		builder.setTitle(message.getTitle());
		builder.setMessage(message.getText());
	}

	/**
	 * Hands the builder to queueAlert on the activity's UI thread; dismissOnClose says whether
	 * closing the alert should schedule the next check.
	 */
	final void showOnUiThread(final Builder builder, final boolean dismissOnClose)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				queueAlert(builder, dismissOnClose);
			}
		});
	}

	protected final void queueAlert(final Builder alertBuilder, boolean dismissOnClose)
	{
		// The builder is stored first, so if the shard is paused it waits for the showNextAlert
		// call in onPostResume.
		synchronized (resumed) {
			nextDismissOnClose = dismissOnClose;
			nextAlertBuilder = alertBuilder;
			if (resumed.get()) {
				Logger.debug("USMessageQueueShard", "Shown next.");
				showNextAlert();
			} else {
				Logger.debug("USMessageQueueShard", "Next Alert scheduled but not shown.");
			}
		}
	}

	/**
	 * Wraps the pending builder in a new fragment, shows it and empties the slot so it is shown
	 * only once; returns whether anything was shown.
	 */
	private boolean showNextAlert()
	{
		boolean shown = false;
		if (nextAlertBuilder != null) {
			Logger.debug("USMessageQueueShard", "Show next alert");
			alertFragment = new AlertDialogFragment(nextAlertBuilder, nextDismissOnClose);
			alertFragment.show(FragmentHelper.getFragmentManagerForActivity(activity), "ALERT");
			nextDismissOnClose = false;
			nextAlertBuilder = null;
			shown = true;
		} else {
			Logger.debug("USMessageQueueShard", "No next alert available.");
		}
		return shown;
	}

	/**
	 * Non-cancelable dialog fragment around a builder, so the flow only moves on through its
	 * buttons; closing it may schedule the next check.
	 */
	final class AlertDialogFragment extends DialogFragment
	{
		final Builder builder;

		final boolean dismissOnClose;

		AlertDialogFragment(Builder alertBuilder, boolean dismiss)
		{
			builder = alertBuilder;
			dismissOnClose = dismiss;
			setCancelable(false);
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Dialog d = builder.create();
			d.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
				{
					// Ignore search key on open alert.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});
			Logger.debug("USMessageQueueShard", "AlertDialg onCreateDialog");
			return d;
		}

		@Override
		public final void onResume()
		{
			super.onResume();
			Logger.debug("USMessageQueueShard", "AlertDialog resume." + this);
		}

		@Override
		public final void onPause()
		{
			Logger.debug("USMessageQueueShard", "AlertDialog pause." + this);
			super.onPause();
		}

		@Override
		public final void onDismiss(DialogInterface dialog)
		{
			Logger.debug("USMessageQueueShard", "AlertDialog dismissed" + this);
			if (dismissOnClose) {
				scheduleCheck();
			}
			// Allowing state loss lets the removal go through even after the activity has saved
			// its state.
			FragmentHelper.getFragmentManagerForActivity(activity).beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
