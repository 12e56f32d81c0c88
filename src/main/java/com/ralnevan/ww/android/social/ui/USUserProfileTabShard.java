/*
 * Shows a user's profile as a tabbed dialog floating over an activity and keeps it in step with
 * the activity's lifecycle. onCreate builds the dialog, the tabs and two local receivers;
 * refresh() runs that setup for a shard that no activity created. A hasUnsavedChanges flag is set
 * by "UserChangedSettings" and cleared by "User_Saved" or by a discard. While it is set, both
 * switching tabs and dismissing the dialog first ask the user to discard. Closing the dialog or
 * destroying the host unregisters the receivers and broadcasts a DISMISS result keyed by the
 * launch's responseId.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bitmap.ImageScaler;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.util.ImageLoader;

public final class USUserProfileTabShard extends ActivityLifeCycleListener
	{
	public interface FinishCallback
		{
		public void onFinish();
		}
	
	/**
	 * Created anew in each onCreate; getTabHost() and layoutDialog() read their views and window
	 * from it, so neither may run before onCreate.
	 */
	private Dialog dialog;
	Activity activity;
	FinishCallback callback;
	private Intent intent;
	private String responseId;
	/**
	 * Package-private so the inner dialog and listeners can read it; set true by the
	 * "UserChangedSettings" receiver and cleared by "User_Saved" or a confirmed discard.
	 */
	boolean hasUnsavedChanges = false;
	private USUserProfileContentFactory profileContent;
	private USUserSettingsContentFactory settingsContent;
	private GamesListTabFactory gamesContent;
	private BroadcastReceiver savedReceiver, changedReceiver;
	
	public USUserProfileTabShard(Activity activity, Intent intent, FinishCallback callback)
		{
		this.activity = activity;
		this.callback = callback;
		this.intent = intent;
		}
	
	/**
	 * Resolves a string resource through the host activity, since this class is a listener and not
	 * a Context.
	 */
	private String getString(int id) { return activity.getString(id); }
	
    @Override
	public void onCreate(Bundle savedInstanceState, final Activity hostActivity)
		{
        // GuardedDialog intercepts dismiss() so that unsaved changes are confirmed before the
        // dialog closes.
        dialog = new GuardedDialog(activity, Ralnevan.__private.getStyleId("Theme.Transparent"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.LEFT|Gravity.TOP);
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(true);
        // Every dismissal that goes through ends here, so receivers are released and the caller
        // gets DISMISS before the finish callback detaches or finishes the host.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{
        	@Override
        	public void onDismiss(DialogInterface dialog)
        		{
        		unregisterReceivers();
        		sendResult(ResultType.DISMISS);
        		if (callback != null)
        			callback.onFinish();
        		}
        	});
        
        dialog.setContentView(Ralnevan.__private.getLayoutId("ralnevan_userprofile_tabs"));
        TabHost tabHost = getTabHost();
        // Sizing is posted to the tab host's queue so it runs after the current setup pass instead
        // of during it.
        tabHost.post(new Runnable() { public void run() { layoutDialog(activity.getResources().getConfiguration().orientation); }});
		
		final MBUParcelableUser user = intent.getParcelableExtra("user");

        boolean currentUser = intent.getBooleanExtra("currentUser", false);
        final USUserProfileContentFactory.IUSUserProfileActivity profileInterface = (USUserProfileContentFactory.IUSUserProfileActivity) intent.getSerializableExtra("profile_interface");
        final USAvatarPickerActivity.IUSAvatarPickerActivity avatarInterface = (USAvatarPickerActivity.IUSAvatarPickerActivity) intent.getSerializableExtra("avatar_interface");
        final USUserSettingsContentFactory.IUSUserSettingsActivity settingsInterface = (USUserSettingsContentFactory.IUSUserSettingsActivity) intent.getSerializableExtra("settings_interface");
        // Kept for sendResult(), which stamps each result with it so only the matching launch's
        // receiver reacts.
        responseId = intent.getStringExtra("responseId");
		String page = intent.getStringExtra("page");
		if (page == null)
			page = "profile";


        // present the dialog
        final boolean isCurrentUser = currentUser;

        dialog.show();

        // Resources
        Resources res = activity.getResources();

		// setup() must run before any addTab call on a TabHost found in a layout.
		tabHost.setup();
		
        // If the user doesn't have an image, default to a ralnevan image.
		String avatarUrl = user.getThumbnailUrl();
		// Falls through up to two fallback thumbnails and then a fixed server asset; the literal
		// text "null" also counts as missing, and each getter must return a non-null string
		// because length() is called on it.
		if (avatarUrl.length() == 0) avatarUrl = user.getFallbackThumbnailUrl();
		if (avatarUrl.length() == 0) avatarUrl = user.getSecondFallbackThumbnailUrl();
		if (avatarUrl.length() == 0 || avatarUrl.compareTo("null") == 0) {
			avatarUrl = "http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png?1326307162";
			}
		// The chosen URL is written back into the user, so the profile and settings intents below
		// carry the resolved thumbnail.
		user.setThumbnailUrl(avatarUrl);

		{ // Games tab
    		Intent gamesIntent = new Intent().setClass(activity, GamesListTabFactory.class);
    		
    		// Weights add to 0.75 either way: a current user gets 0.25 games, 0.25 spacer, 0.125
    		// profile and 0.125 settings; any other user gets 0.25, 0.375 and 0.125 with no
    		// settings tab.
    		LinearLayout indicator = createTabIndicator("games", isCurrentUser ? 0.25f : 0.25f);
    		indicator.setBackgroundDrawable(null);
    		ImageView icon = (ImageView)indicator.getChildAt(0);
    		icon.setImageDrawable(activity.getResources().getDrawable(Ralnevan.__private.getDrawableId("ralnevan_btn")));
    		icon.setPadding(0, 0, 0, 0);
            gamesContent = new GamesListTabFactory(activity);
            tabHost.addTab(tabHost.newTabSpec("games").setIndicator(indicator).setContent(gamesContent));
		}
		
			{ // Spacer tab, reusing the games content
			LinearLayout indicator = createTabIndicator("spacing", isCurrentUser ? 0.25f : 0.375f);
			indicator.setBackgroundDrawable(null);
	        // This tab only pads the tab row; it reuses the games content factory instead of
	        // building its own.
	        tabHost.addTab(tabHost.newTabSpec("spacing").setIndicator(indicator).setContent(gamesContent));
			}


        { // Profile tab
        	{
    	        Intent profileIntent = new Intent().setClass(activity, USUserProfileContentFactory.class)
        		    .putExtra("user", user)
        		    .putExtra("currentUser", isCurrentUser)
        		    .putExtra("profile_interface", profileInterface)
        		    .putExtra("avatar_interface", avatarInterface);
    
	            // Add the profile tab to the host window
	            LinearLayout indicator = createTabIndicator("profile", 0.125f);
	            
	    		// The profile indicator shows the user's thumbnail, scaled by ImageScaler(128, 0),
	    		// with the bundled placeholder shown until it loads.
	    		ImageView profileImage = (ImageView)indicator.getChildAt(0);
	    		Bitmap placeHolder = BitmapFactory.decodeResource(res, Ralnevan.__private.getDrawableId("no_user_icon"));
	    		ImageScaler scaler = new ImageScaler(128, 0);
	    		ImageLoader loader = new ImageLoader(); 
	    		loader.loadImage(user.getThumbnailUrl(), profileImage, placeHolder, scaler);
	            
    	        profileContent = new USUserProfileContentFactory(activity, profileIntent);

    	        tabHost.addTab(tabHost.newTabSpec("profile").setIndicator(indicator).setContent(profileContent));
        	}

	        // Settings is only added for the signed-in user, so the tab order is games, spacing,
	        // profile and then settings.
	        if (isCurrentUser) { // Settings tab
	            Intent settingsIntent = new Intent().setClass(activity, USUserSettingsContentFactory.class)
	        		    .putExtra("user", user)
	        		    .putExtra("currentUser", isCurrentUser)
	        		    .putExtra("settings_interface", settingsInterface);

	            // Add the settings tab to the host window
	            LinearLayout indicator = createTabIndicator("settings", isCurrentUser ? 0.125f : 0f);
	            ImageView settingsImage = (ImageView)indicator.getChildAt(0);
	            settingsImage.setImageDrawable(activity.getResources().getDrawable(Ralnevan.__private.getDrawableId("ic_user_profile_settings")));
	            
	            settingsContent = new USUserSettingsContentFactory(activity, settingsIntent);
	            tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(indicator).setContent(settingsContent));
	        }
		}
		
			
    
        // The tag must be one of the tags added above; "settings" exists only for the current
        // user.
        tabHost.setCurrentTabByTag(page);
       
      	// Runs after all tabs are added because it walks the tab widget's children as they are
      	// now.
      	setupTabTouchListeners();
        

		// setup the receivers
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("User_Saved");

		savedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { 
				String page = intent.getStringExtra("page");
				if("profile".equals(page)) {
					// Update the thumbnail if it exists.
					User user = (User)intent.getParcelableExtra("user");
					// Child 2 is the profile indicator because the tabs are added as games (0),
					// spacing (1), profile (2).
					LinearLayout profileTab = (LinearLayout)getTabHost().getTabWidget().getChildAt(2);
					ImageView timage = (ImageView)profileTab.getChildAt(0);
					
					// A bitmap sent with the save is shown at once; otherwise the new thumbnail
					// URL is fetched like the first time.
					Bitmap bmp = intent.getParcelableExtra("bmp");
					if (bmp != null) {
						timage.setImageBitmap(bmp);
						}
					else {
						ImageLoader loader = new ImageLoader();
						ImageScaler scaler = new ImageScaler(128, 0);
						
			    		Bitmap placeHolder = BitmapFactory.decodeResource(activity.getResources(), Ralnevan.__private.getDrawableId("no_user_icon"));
						loader.loadImage(user.getThumbnailUrl(), timage, placeHolder, scaler);
						}
					}
				// Any save clears the flag, whichever page sent it.
				hasUnsavedChanges = false;
			}
		};

		LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(savedReceiver, intentFilter);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("UserChangedSettings");
		
		changedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) { 
					hasUnsavedChanges = true;
			}
		};
		
		LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(changedReceiver, intentFilter);
		}

	/**
	 * Releases the receivers that onCreate registered; called when the dialog closes and at destroy.
	 */
	private void unregisterReceivers()
		{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
		manager.unregisterReceiver(savedReceiver);
		manager.unregisterReceiver(changedReceiver);
		}


	public void refresh()
		{
		// Setup touches views and shows a dialog, so it runs on the UI thread and is skipped once
		// the activity is finishing.
		activity.runOnUiThread(new Runnable() { public void run() {
			if (activity.isFinishing()) return;

				onCreate(null, activity);
			}});
		}
    
    
/* ***************************************************************************************************************************
 * TAB SETUP
 *************************************************************************************************************************** */
	final TabHost getTabHost()
		{
		// Uses the framework's standard tabhost id, which the "ralnevan_userprofile_tabs" layout
		// must provide.
		return (TabHost)dialog.findViewById(android.R.id.tabhost);
		}


	/**
	 * Width 0 with a weight lets the tab row share space by the weights passed in; the tag set
	 * here is what the touch listener compares with the current tab tag.
	 */
	private LinearLayout createTabIndicator(String id, float weight)
		{
		LinearLayout indicator = new LinearLayout(activity);
		indicator.setBackgroundResource(Ralnevan.__private.getDrawableId("ralnevan_userprofile_tab"));
		LinearLayout.LayoutParams indLParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		indLParams.weight = weight;
		indLParams.gravity = Gravity.CENTER;

		indicator.setTag(id);
		indicator.setLayoutParams(indLParams);
		
		ImageView icon = new ImageView(activity);
		LinearLayout.LayoutParams iconLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconLParams.weight = 1;
		icon.setLayoutParams(iconLParams);
		icon.setAdjustViewBounds(true);
		icon.setPadding(20, 5, 20, 10);

		indicator.addView(icon);

		
		return indicator;
		}



/* ***************************************************************************************************************************
 * LAYOUTING AND RESIZING
 *************************************************************************************************************************** */
    @Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		// The dialog is resized before the base class handles the change.
		layoutDialog(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		}

    
    /**
     * Width and height are swapped if needed so that screenWidth holds the longer side and
     * screenHeight the shorter one in both orientations.
     */
    private void layoutDialog(int orientation)
    	{
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        // choose the appropriate animation
        final int bottomDrawerAnimation =Ralnevan.__private.getStyleId("bottomDrawerDialogAnimationNoFade");
        lp.windowAnimations = bottomDrawerAnimation;

        if (Configuration.ORIENTATION_LANDSCAPE == orientation)
        	{
            // coerce widths
            if (screenHeight > screenWidth)
            	{
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            	}

            // visible frame of the dialog window
            final Rect displayFrame = new Rect();
            final View rootView = dialog.getWindow().getDecorView();
            rootView.getWindowVisibleDisplayFrame(displayFrame);

            // In landscape the dialog is a square panel of the short side pinned to the right
            // edge; for a 1920x1080 display, x = 840 and width = 1080, and its height is 1080 less
            // the status-bar offset.
            lp.x = screenWidth - screenHeight;
            lp.y = 0;
            lp.height = screenHeight - displayFrame.top;
            lp.width = screenHeight;
        	}

        else
        	{
            // coerce widths
            if (screenHeight > screenWidth)
            	{
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            	}

            lp.x = 0;
            // In portrait the dialog starts 20% of the long side down and fills the rest; for
            // 1920x1080, y = 384, height = 1536 and width = 1080.
            lp.y = (int) (0.2 * screenWidth);
            lp.height = screenWidth - lp.y;
            lp.width = screenHeight;
        	}

        dialog.getWindow().setAttributes(lp);
    	}
	

/* ***************************************************************************************************************************
 * LIFECYCLE CALLBACK
 *************************************************************************************************************************** */
	@Override
	public void onDestroy()
		{
		// Called when the host is destroyed; the dismiss listener does the same two steps, and the
		// launching receiver reacts only to the first result it sees.
		unregisterReceivers();
		sendResult(ResultType.DISMISS);
		super.onDestroy();
		}
	
/* ***************************************************************************************************************************
 * RESULT MANAGEMENT
 *************************************************************************************************************************** */
	public static enum ResultType {ERROR, DISMISS};

	
    /**
     * The action matches the one launch() listens for, and the responseId lets each launch pick
     * out only its own result.
     */
    public void sendResult(ResultType resultType)
    	{
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
        Intent intent = new Intent(USUserProfileTabActivity.getClassName() + ".Result");
		intent.putExtra("responseId", this.responseId);
		intent.putExtra("resultType", resultType);

        // Broadcast the message
        localBroadcastManager.sendBroadcast(intent);
    	}

/* ***************************************************************************************************************************
 * TAB TOUCH COORDINATION
 *************************************************************************************************************************** */
    private void setupTabTouchListeners() 
    	{
    	final TabHost tabHost = getTabHost();
    	TabWidget tabWidget = tabHost.getTabWidget();
    	// One listener per tab indicator, using the tags set by createTabIndicator.
    	for (int x = 0; x < tabWidget.getTabCount(); ++x)
    		tabWidget.getChildAt(x).setOnTouchListener(new View.OnTouchListener()
    			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
					{
					// Only the finger lift decides; other events and same-tab touches return false
					// so the tab widget handles them normally.
					if (event.getAction() != MotionEvent.ACTION_UP) return false;
					String currentTabTag = tabHost.getCurrentTabTag();
					final String tag = (String)v.getTag();
					if (currentTabTag.equals(tag)) {
						Logger.debug("USUserProfileTabActivity", "Ignore switch to same tab ("+tag+").");
						return false;
					}
					// With nothing unsaved the switch goes ahead, and the keyboard is hidden so it
					// does not carry over to the new tab.
					if (!hasUnsavedChanges) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getTabHost().getWindowToken(), 0);
						return false;
					}

					// With unsaved changes the touch is consumed (returns true), and the switch
					// happens only if the user picks discard.
					final PendingAction action = new PendingAction()
						{
						@Override public void execute()
							{
							LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
							// Tells the content factories that the edits on the page being left
							// were dropped; the page is read before the tab changes, so it names
							// the abandoned tab.
							Intent intent = new Intent("UserProfileTabChanged");
							intent.putExtra("save", false);

							// set the abandoned page
							String page = getTabHost().getCurrentTabTag();
							intent.putExtra("page", page);

							// Broadcast the message
							localBroadcastManager.sendBroadcast(intent);
							
	    					hasUnsavedChanges = false;
	    					tabHost.setCurrentTabByTag(tag);
    						TabHost tabHost = getTabHost();
    	        			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	        			imm.hideSoftInputFromWindow(tabHost.getWindowToken(), 0);
							}
						};
						
    				// Only the negative "discard" button runs the action; the neutral button and
    				// cancelling close the prompt and leave the current tab and the flag
    				// unchanged.
    				new AlertDialog.Builder(activity)
        				.setTitle(getString(Ralnevan.__private.getStringId("profile_nav_away_title")))
        				.setMessage(getString(Ralnevan.__private.getStringId("profile_nav_away_body")))
        				.setNegativeButton(getString(Ralnevan.__private.getStringId("profile_nav_away_discard")), new OnClickListener()
        				{
        			        public void onClick(DialogInterface dialog, int whichButton) { action.execute(); }
        				})
        				.setNeutralButton(getString(Ralnevan.__private.getStringId("cancel")), new OnClickListener()
        				{
        				public void onClick(DialogInterface dialog, int whichButton) { dialog = null; }
        				})
        				.setOnCancelListener(new OnCancelListener()
        				{
        				public void onCancel(DialogInterface dialog) { dialog = null; }
        				}).show();
					return true;
					}
    			});
    	}
    
    
	interface PendingAction
		{
		void execute();
		}
	
	final class GuardedDialog extends Dialog
		{
		public GuardedDialog(Activity activity, int theme)
			{
			super(activity, theme);
			}

		@Override
		public void dismiss()
			{
			// Any dismiss, including a touch outside the dialog, is held back while changes are
			// unsaved; choosing discard calls the real dismiss, which runs the dismiss listener.
			if (hasUnsavedChanges)
				{
				final PendingAction action = new PendingAction()
					{
					@Override public void execute() { GuardedDialog.super.dismiss(); }
					};
					
				new AlertDialog.Builder(activity)
					.setTitle(getString(Ralnevan.__private.getStringId("profile_nav_away_title")))
					.setMessage(getString(Ralnevan.__private.getStringId("profile_nav_away_body")))
					.setNegativeButton(getString(Ralnevan.__private.getStringId("profile_nav_away_discard")), new OnClickListener()
					{
				        public void onClick(DialogInterface dialog, int whichButton) { action.execute(); }
					})
					.setNeutralButton(getString(Ralnevan.__private.getStringId("cancel")), new OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton) { dialog = null; }
					})
					.setOnCancelListener(new OnCancelListener()
					{
					public void onCancel(DialogInterface dialog) { dialog = null; }
					}).show();
				}
			else
				super.dismiss();
			}
		}
}
