/*
 * Serves as the default profile handler and avatar source when no custom one is supplied, and it
 * is Serializable so it can travel in an intent. An icon tap opens the avatar picker. A save goes
 * through the factory's saveProfile and, on success, stores the user in the session, shows a toast
 * and broadcasts "User_Saved" with the user and the current avatar as a bitmap. getAvatarUrls
 * builds the picker's choices from fixed entries plus badge icons fetched from the server.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.IUSAvatarPickerActivity;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.USAvatarPickerOnPick;
import com.ralnevan.ww.android.social.ui.USUserProfileContentFactory.IUSUserProfileActivity;
import com.ralnevan.ww.android.social.ui.USUserProfileContentFactory.ProfileSaveCallback;
import com.ralnevan.ww.android.util.Toaster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl implements IUSAvatarPickerActivity, IUSUserProfileActivity{	
	/**
	 * Required because instances travel as Serializable intent extras.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public void onTapIcon( Activity activity, IUSAvatarPickerActivity callback ) {
		USAvatarPickerActivity.launch( activity, callback );
	}
	
	@Override
	public void onSave( final USUserProfileContentFactory profile, 
			            String firstName, 
			            String lastName, 
			            String aboutMe, 
			            String iconUrl ) {
		
		// The anonymous callback captures profile for toasts and the image lookup, so the factory
		// must still hold its content view when the save completes.
		profile.saveProfile(  firstName, lastName, aboutMe, iconUrl, new ProfileSaveCallback() {
			@Override
			public void onSuccess(User user) {
				try{
					// If the session belongs to a different user, the error toast is shown instead
					// and nothing is broadcast.
					Ralnevan.__private.getSession().saveUser( user );
				}
				catch( Session.LoggedInWithADifferentUser e ) {
					onError( new Error( ErrorMap.LOGGED_IN_WITH_A_DIFFERENT_USER ) );
					return;
				}
				Toaster.makeFromResId(profile.getContext(), Ralnevan.__private.getStringId("profile_saved")).show();
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
	            Intent intent = new Intent("User_Saved");
	            intent.putExtra("user", user);
	            intent.putExtra("page", "profile" );

				// The avatar currently displayed is copied into a bitmap for the broadcast.
				// Drawables without a positive intrinsic size, such as colour drawables that
				// report -1, yield no "bmp" extra.
				Drawable icn = ((ImageView)profile.findViewById(Ralnevan.__private.getViewId("userImage") )).getDrawable();
				Bitmap 	 bitmap = null;
				
				if ( icn.getIntrinsicWidth() <= 0 || icn.getIntrinsicHeight() <= 0 ) {
				    bitmap = null;
				} else {
					// The bitmap has the drawable's intrinsic size in ARGB_8888, and the bounds
					// are set to fill it before drawing.
					bitmap = Bitmap.createBitmap( icn.getIntrinsicWidth(), icn.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
				    Canvas canvas = new Canvas( bitmap );
				    icn.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
				    icn.draw( canvas );
				}
				
				if( bitmap != null )
					intent.putExtra( "bmp", bitmap );
					
	            // Listeners get "User_Saved" with "user", "page" set to "profile", and "bmp" when
	            // a bitmap was made.
	            manager.sendBroadcast(intent);
			}
			
			@Override
			public void onError( Error error ) {
				// A non-blank error description is shown localized; otherwise a generic save-error
				// string is used.
				if( error.getDescription() != null && error.getDescription().trim().length() != 0 )
					 Toaster.makeFromText(profile.getContext(), error.getLocalizedDescription() ).show();
				else Toaster.makeFromResId(profile.getContext(), Ralnevan.__private.getStringId("settings_save_error") ).show();
			}
		});
	}
	
	@Override
	public ArrayList<String> getAvatarUrls( Activity activity, final USAvatarPickerOnGetIconsComplete onComplete ) {
		final ArrayList<String> urls = new ArrayList<String>();
		urls.add(0, "choose_picture");
		
		PackageManager packageManager = activity.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        	urls.add(0, "choose_camera");
		    
		ApiClient client;
		try {
			client = Ralnevan.__private.getApiClientFactory().createClient(1);
			client.setBaseUrl(UrlBuilder.badgesUrl(Ralnevan.__private.getServerUrl(), Ralnevan.getInstance().getAppKey() ));

	        HttpRequest request = new HttpRequest();
	        request.setMethod("GET");
	
	        client.send(request, new JsonHttpResponseHandler() {

	            @Override
	            public void onUnexpectedArray(JSONArray json) {
	                Logger.debug("RalnevanJsonHttpResponseHandler", "Response array: " + json.toString());
	            }

	            @Override
	            public void onUnexpectedObject(JSONObject json) {
	                Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + json.toString());

					try {
						// Expects badges under list[0].badges. A JSONException ends the loop but
						// keeps any URLs already added, and onComplete still runs.
						JSONArray	array  = json.getJSONArray( "list" ).getJSONObject(0).getJSONArray( "badges" );
						
						for( int i = 0; i < array.length(); ++i ) {
							JSONObject badge = array.getJSONObject( i );
							String url = badge.getString("icon_url");
							// Badges whose URL starts with this fixed asset path on the assets
							// server are left out of the choices.
							if( !url.startsWith( "http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png" ) )
								urls.add( url );
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					onComplete.onSuccess( urls );
	            }

				@Override
				public void onError(Error error, JSONObject errorResponse) {
					// On a server error the picker still gets the fixed entries only.
					onComplete.onSuccess( urls );
				}
	        });
		} catch (InvalidCredentialsConfigurationException e1) {
			e1.printStackTrace();
			// Without a usable client the picker likewise completes with just the fixed entries.
			onComplete.onSuccess( urls );
		}

		return urls;
	}

	// default handler that does nothing
	@Override
	public USAvatarPickerOnPick getAvatarOnPick() {
		// The returned handler is Serializable, so it needs its own serialVersionUID.
		return new USAvatarPickerOnPick() {
			private static final long serialVersionUID = 1L;
			@Override
			public void onSelect(String url) {
			}
			
			@Override
			public void onCancel() {
			}
		};
	}
}
