/*
 * Builds the games list tab by inflating a layout, showing a loading dialog and requesting games
 * asynchronously. On success the callback ranks every game in list order, numbers the featured
 * games separately and prepends the first featured game. It then reports the shown featured app
 * keys as an analytics event, binds a GamesAdapter and starts its featured rotation over the
 * featured games. A local broadcast receiver registered in the constructor shares the dialog and
 * adapter with the callback, closing the dialog and stopping the rotation when the profile tab's
 * result action arrives.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.GamesListEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.adapter.GamesAdapter;
import com.ralnevan.global.android.social.common.Games;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tab content factory that builds the games list view.
 */

public class GamesListTabFactory implements TabHost.TabContentFactory
{

	Activity activity=null;
	
	private View contentView=null;
	
	ListView listView=null;
	
	private final long timeoutMillis = 20000;

	private ProgressDialog progressDialog;
	
	GamesAdapter adapter;

	/**
	 * The receiver is registered at construction, so a result broadcast can arrive before
	 * createTabContent runs or before any successful load.
	 */
	GamesListTabFactory(Activity activity)
	{
		this.activity = activity;

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		// The first broadcast with this action, sent when the profile closes, closes the loading
		// dialog, stops the featured rotation, if the adapter exists yet, and unregisters the receiver.
		localBroadcastManager.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				LocalBroadcastManager.getInstance(GamesListTabFactory.this.activity).unregisterReceiver(this);
				dismissProgressDialog();
				
				//stop the carousel if it has been started
	    		if(adapter!=null)
	    		{
	    			adapter.stopFeaturedRotation();
	    		}
			}
		}, new IntentFilter(USUserProfileTabActivity.getClassName()+".Result"));
	}
	
	
	@Override
	public View createTabContent(String tag)
	{
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = layoutInflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_gameslist"), null);
		
	
		listView = (ListView)contentView.findViewById(android.R.id.list);

		// Clears any dialog left from an earlier call, so the field only ever refers to the newest
		// dialog.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(Ralnevan.__private.getStringId("please_wait"));
		progressDialog.setMessage(activity.getString(Ralnevan.__private.getStringId("loading_data")));
		progressDialog.show();

		Games.get(5000, 0, new Games.IGetGamesCallback() {
			@Override
			public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, 
				List<Game> gamesList, int offset, int total) 
			{
				// The dialog is closed on every outcome; on a failed status nothing else happens
				// and the list is left without an adapter.
				dismissProgressDialog();
				
				// While the activity is finishing, no adapter is built and no rotation is started.
				if (activity.isFinishing()==true)
				{
					Logger.debug("USGamesListActivity", "We're finishing, so we don't need to setup our adapter or carousel timer");
				}
				else if (status == SimpleAPIStatus.success)
				{
					games = gamesList;

					// Replaces the previous featured list on each successful load.
					displayedGames = new ArrayList<Game>();
					// Ranks count all games, while featured indexes count only featured ones: for
					// [A, B*, C, D*] ranks are 0 to 3, B gets index 0 and D gets index 1.
					int index = 0;
					int featuredIndex = 0;
					for (Game g : gamesList) 
					{
						if (g.isFeatured())
						{
							g.setIndex(featuredIndex++);

							displayedGames.add(g);
						}

						g.setRank(index++);
					}

					if (displayedGames.size() > 0)
					{
						//Prepend the first featured game to the list
						games.add(0, displayedGames.get(0));

						// Joins the featured app keys with ", ", so two keys k1 and k2 give "k1,
						// k2".
						String displayedAppKeys = "";
						for (int i=0; i<displayedGames.size(); ++i)
						{
							displayedAppKeys += i>0 ? ", " : "";
							displayedAppKeys += displayedGames.get(i).getAppKey();
						}

						JSONObject paramObject = new JSONObject();
						try
						{
							paramObject.put("displayed_appkeys", displayedAppKeys);
							Ralnevan.__private.getEventReporter().report(new GamesListEvent("CAROUSELDISPLAY", paramObject));
						}
						catch (Exception e) 
						{
							Logger.error("USGamesListActivity", "Error reporting analytics event:", e);
						}
					}
					else
					{
						try
						{
							// With no featured games, the event is still reported, with null
							// parameters.
							Ralnevan.__private.getEventReporter().report(new GamesListEvent("CAROUSELDISPLAY", null));
						}
						catch(IEventReporter.EventReportException e)
						{
							Logger.error("USGamesListActivity", "Error reporting analytics event:", e);
						}
					}				
					// Create the adapter to convert the array to views
					adapter = new GamesAdapter(activity, games);
					
					// Attach the adapter to a ListView
					listView.setAdapter(adapter);
					
					//start the carousel
					adapter.startFeaturedRotation(displayedGames);
				}
			}
		});
		
		return contentView;
	}

	/**
	 * Can be called any number of times, because it nulls the field afterwards and later calls
	 * then do nothing.
	 */
	final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog=null;
	}

	
	ArrayList<Game> displayedGames = new ArrayList<Game>();
		

	List<Game> games;
}
