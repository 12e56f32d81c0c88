/*
 * Opens a user's profile either as its own activity or as a dialog inside the calling activity,
 * and reports how it closed back to the caller's handler. launch() tags each opening with a random
 * responseId and registers a local receiver for the shared ".Result" action. It then either starts
 * this activity or builds a USUserProfileTabShard directly on the caller's lifecycle emitter. The
 * shard broadcasts ERROR or DISMISS results carrying that id. The receiver ignores other ids and
 * unregisters itself on its first match.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;

import java.util.UUID;

/**
 * This is an Activity wrapper over USUserProfileTabShard.
 */
public class USUserProfileTabActivity 
		extends ShardHostActivity 
	{
	public static String getClassName()
		{
		// This literal is the prefix of the ".Result" broadcast action that launch() listens for
		// and USUserProfileTabShard.sendResult() sends, so both sides must keep the same string.
		return "com.ralnevan.ww.android.social.ui.USUserProfileTabActivity";
		}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
		{
		// The shard is set as the lifecycle listener before super.onCreate runs, so it is already
		// in place when the base class's creation runs; its finish callback closes this activity
		// when the profile dialog is dismissed.
		setLifeCycleListener(new USUserProfileTabShard(this, getIntent(), new USUserProfileTabShard.FinishCallback() { public void onFinish() { finish(); }}));
		super.onCreate(savedInstanceState);
		}


	/**
	 * The user is copied through JSON into a parcelable so it can travel as an intent extra; page
	 * picks the tab the dialog opens on, and the shard falls back to "profile" when it is null.
	 */
	public static void launch(final Activity activity, MBUUser user, boolean isCurrentUser, String page, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler)
		{
		// Register a responseId that is unique so that this activity knows what response goes to what handler.
		final String responseId = UUID.randomUUID().toString();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(USUserProfileTabActivity.getClassName() + ".Result");

		BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			{
			@Override
			public void onReceive(Context context, final Intent intent)
				{
				// The result type is read before the id check, so every ".Result" broadcast, even
				// one for another launch, must carry a "resultType" extra.
				final String intentResponseId = intent.getStringExtra("responseId");

				final USUserProfileTabShard.ResultType resultType = (USUserProfileTabShard.ResultType)intent.getExtras().get("resultType");
				
				if (intentResponseId == null || !intentResponseId.equals(responseId)) {
					return;
				}
				else {
					// The receiver removes itself on the first Result of its launch, so the
					// handler is called at most once.
					LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
					((Activity)activity).runOnUiThread(new Runnable() { @Override public void run() {
						switch (resultType) {
						case ERROR:
							com.ralnevan.global.android.lang.Error err = (com.ralnevan.global.android.lang.Error)intent.getExtras().get("error");
							handler.onError(err);
							break;
						case DISMISS:
							handler.onDismiss();
							break;
						}
					}});
				}
				}
			};
			
		// The receiver is registered before the profile is shown, so a result sent during the
		// shard's setup is not lost.
		LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(broadcastReceiver, intentFilter);

		Intent profileIntent = new Intent(activity, USUserProfileTabActivity.class)
			.putExtra("user", MBUParcelableUser.fromJson(user.toJson()))
			.putExtra("currentUser", isCurrentUser)
			.putExtra("page", page)
			.putExtra("responseId", responseId);
		
		// If the caller already hosts lifecycle listeners, the profile runs as a shard in that
		// activity instead of starting a new one.
		final ActivityLifeCycleEmitter emitterForHostActivity = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
		if (emitterForHostActivity == null)
			activity.startActivity(profileIntent);
		else {
			// The finish callback must name the shard before the shard exists, so a Ref holds it
			// and is filled in right after construction; when the dialog closes, the callback
			// detaches the shard from the emitter.
			final Ref<USUserProfileTabShard> holder = new Ref<USUserProfileTabShard>();
			USUserProfileTabShard shard = new USUserProfileTabShard(activity, profileIntent, new USUserProfileTabShard.FinishCallback() { public void onFinish() { emitterForHostActivity.removeListener(holder.value); }});
			holder.value = shard;
			shard.refresh();
			emitterForHostActivity.addListener(shard);
			}
		}
	}
