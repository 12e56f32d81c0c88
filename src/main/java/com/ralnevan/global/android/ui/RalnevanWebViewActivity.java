/*
 * Shows a web view shard either inside the caller's own activity or in this dedicated activity.
 * launchWithStyles picks the path: when the caller has an ActivityLifeCycleEmitter, the shard is
 * built, shown and registered as an emitter listener, and it unregisters itself on finish.
 * Otherwise the arguments travel as Intent extras, and onCreate reads them back and builds a shard
 * whose finish callback closes this activity. The static currentShard always points at the shard
 * built most recently by either path.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.RalnevanWebView.Page;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.PresentationStyle;

import java.util.HashMap;

public class RalnevanWebViewActivity extends ShardHostActivity {

	/**
	 * Shared by every launch: the shard created last. The callbacks of a launch in a host
	 * activity act on their own shard.
	 */
	private static RalnevanWebViewActivityShard currentShard = null;

	/**
	 * Uses one style for both orientations and keeps the dialog open on outside touches
	 * (canceledOnTouchOutside false).
	 */
	public static void launch(Activity caller, String defaultPageKey,
			HashMap<String, Page> pages,
			PresentationStyle presentationStyle, String responseId) {
		launchWithStyles(caller, defaultPageKey, pages, presentationStyle, presentationStyle, responseId, false);
	}
	
	// Supports different presentation styles for portrait and landscape.
	public static void launchWithStyles(Activity caller, String defaultPageKey,
			HashMap<String, Page> pages,
			PresentationStyle presentationStyleLandscape,
			PresentationStyle presentationStylePortrait,
			String responseId, boolean canceledOnTouchOutside) {
		final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter
				.getEmitterForHostActivity(caller);
		// With an emitter, the shard is attached to the caller's own activity. Otherwise a
		// separate RalnevanWebViewActivity is started.
		if (emitter != null) {
			Logger.info("RalnevanWebViewActivity",
					"Creating Ralnevan WebView in host activity.");
			// Construct and attach the shard
			final RalnevanWebViewActivityShard[] shard = new RalnevanWebViewActivityShard[1];
			currentShard = shard[0] = new RalnevanWebViewActivityShard(caller,
					defaultPageKey, pages, presentationStyleLandscape,
					presentationStylePortrait, false, responseId, canceledOnTouchOutside, new IRalnevanWebViewShardCallback() {

						@Override
						public void onFinish() {
							if (shard[0] != null){
								shard[0].onFinish();
							}
							// Unregisters the shard so host lifecycle events stop reaching a
							// finished shard.
							emitter.removeListener(shard[0]);
						}

						@Override
						public void onCreate() {
							if (shard[0] != null){
								shard[0].onCreate();
							}
						}

					});
			// The shard is shown first and only then added as a listener, so it receives no host
			// lifecycle events before show().
			currentShard.show();
			emitter.addListener(currentShard);
		} else {
			Logger.info("RalnevanWebViewActivity",
					"Creating Ralnevan WebView in our own activity.");
			// Launch our own activity
			final Intent intent = new Intent(caller, RalnevanWebViewActivity.class);
			// The extra keys must match the ones read in onCreate; the pages map is passed as a
			// serializable extra.
			intent.putExtra("page_list", pages);
			intent.putExtra("default_key", defaultPageKey);
			intent.putExtra("response_id", responseId);
			// Styles travel as enum names, and getPresentationStyle converts them back; a null
			// style here throws NullPointerException from name().
			intent.putExtra("presentation_style_portrait", presentationStylePortrait.name());
			intent.putExtra("presentation_style_landscape", presentationStyleLandscape.name());
			intent.putExtra("canceled_on_touch_outside", canceledOnTouchOutside);
			caller.startActivity(intent);
		}
	}

	// Called when the activity comes into the foreground.
	@Override
	public void onResume() {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onResume()");
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onBackPressed()");
		
		super.onBackPressed();
	}
	
	// Called when the activity goes out of the foreground.
	@Override
	public void onPause() {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onPause()");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onStop()");
		super.onStop();
		}
	
	@Override
	public void onStart() {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onStart()");
		super.onStart();
		}
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.info("RalnevanWebViewActivity", 
		 "RalnevanWebViewActivity onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		
		
		// Adds an entry only when the superclass saved nothing, so the saved bundle is never
		// empty.
		if (outState.isEmpty()) {
			outState.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
		}
		
		
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("RalnevanWebViewActivity",
				"RalnevanWebViewActivity onCreate()");
		
		final Intent intent = this.getIntent();
		
		final String defaultPageKey = intent.getStringExtra("default_key");
		@SuppressWarnings("unchecked")
		final HashMap<String, Page> pages = (HashMap<String, Page>) intent
				.getSerializableExtra("page_list");
		// A missing or unrecognised style name yields null rather than an exception.
		final PresentationStyle presentationStyleLandscape = getPresentationStyle(intent, "presentation_style_landscape");
		final PresentationStyle presentationStylePortrait = getPresentationStyle(intent, "presentation_style_portrait");
		boolean transparentBackground = intent.getBooleanExtra("transparent_background", false);
		String responseId = intent.getStringExtra("response_id");
		// The intent built in launchWithStyles never sets transparent_background, so that path
		// always gets an opaque background.
		boolean canceledOnTouchOutside = intent.getBooleanExtra("canceled_on_touch_outside", true);
		
		// Construct and attach the shard
		currentShard = new RalnevanWebViewActivityShard(this, defaultPageKey,
				pages, presentationStyleLandscape, presentationStylePortrait, transparentBackground, responseId, canceledOnTouchOutside, new IRalnevanWebViewShardCallback() {

					@Override
					public void onCreate() {
						Logger.info("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");
						// Passing 0 for both animations suppresses the window transition when the
						// shard starts.
						overridePendingTransition(0, 0);
						
					}

					@Override
					public void onFinish() {
						// The isFinishing guard ensures finish() and its cleanup run at most once,
						// even if the shard reports finish again.
						if (!isFinishing()) {
							Logger.info("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onFinish()");
							finish();
							overridePendingTransition(0, 0);
							// Clearing the static reference stops it from holding this finished
							// activity's shard.
							currentShard = null;
						}
					}
			
				});
		
		// The listener is registered before super.onCreate, so it is in place before the base
		// class's onCreate runs.
		setLifeCycleListener(currentShard);
		super.onCreate(savedInstanceState);
    }
	
	/**
	 * Converts an enum name stored under key back to a PresentationStyle. It returns null when the
	 * extra is absent, and also when valueOf rejects the name, in which case it logs an error.
	 */
	private static PresentationStyle getPresentationStyle(Intent intent, String key) {
		PresentationStyle presentationStyle = null;
		
		final String presentationStyleStr = intent.getStringExtra(key);
		if (presentationStyleStr != null) {
			try {
				presentationStyle = PresentationStyle.valueOf(presentationStyleStr);
			} catch (IllegalArgumentException e) {
				Logger.error("RalnevanWebViewActivity", key +
						": Invalid presentation style requested: " +
						presentationStyleStr);
			}
		}
		
		return presentationStyle;
	}
	

}
