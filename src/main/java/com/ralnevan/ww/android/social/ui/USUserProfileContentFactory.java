/*
 * Builds the content of a user-profile tab and saves edits to it. createTabContent inflates the
 * layout and fills the name, about-me and avatar fields from the "user" intent extra. For the
 * current user it also wires avatar picking, a save button and change notifications; for anyone
 * else it makes the fields read-only. Every save goes through the profile handler, which calls
 * saveProfile: that shows a progress dialog, uploads or deletes the photo when the icon changed,
 * then sends the fields in sendProfileUpdate and reports to a ProfileSaveCallback. The constructor
 * must run first, and saveProfile needs createTabContent to have set user.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bitmap.ImageScaler;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.PhotoUploader;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.ImageLoader;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.IUSAvatarPickerActivity;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class USUserProfileContentFactory implements TabHost.TabContentFactory {
	/**
	 * Handler supplied as the "profile_interface" intent extra, which is why it must be
	 * Serializable; USUserProfileImpl is used when the extra is absent.
	 */
	public interface IUSUserProfileActivity extends Serializable {
		
		/**
		 * Called by the avatar click listener after it has registered the pick-result receiver, so
		 * the handler only has to open a picker.
		 */
		void onTapIcon ( Activity         activity, 
						 IUSAvatarPickerActivity callback );
		
		/**
		 * Receives the current field texts and iconUrl both from the save button and from a
		 * "UserProfileTabChanged" broadcast with "save" set; the default handler passes them on to
		 * saveProfile.
		 */
		void onSave    ( USUserProfileContentFactory profile,
				         String         firstName, 
				         String         lastName, 
				         String         aboutMe, 
				         String         iconUrl );
	}
	
	/**
	 * Outcome of saveProfile: onSuccess gets the locally updated user, onError gets the mapped
	 * error.
	 */
	public interface ProfileSaveCallback {
		public void onSuccess( User user );
		public void onError( Error error );
	}
	
	/**
	 * Set by createTabContent; findViewById and every field lookup dereference it, so they fail
	 * with a NullPointerException before the tab content is created.
	 */
	View     contentView;
	Activity activity;
	/**
	 * Source of the "user", "currentUser", "profile_interface" and "avatar_interface" extras.
	 */
	Intent   intent;
	IUSUserProfileActivity profileHandler;
	
	/**
	 * Shared by the saveProfile callbacks and the constructor's result receiver; each dismiss path
	 * also sets it to null so a second path does nothing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Registered in createTabContent and unregistered by the constructor's result receiver.
	 */
	private BroadcastReceiver profileReceiver;
	
	/**
	 * Last user shown. It is assigned at the end of createTabContent, compared with iconUrl in
	 * saveProfile, and updated in place by sendProfileUpdate once the server accepts.
	 */
	MBUUser user;
	Boolean  isCurrentUser;
	/**
	 * Avatar value sent on save; the empty string means no avatar. The initial load, the pick
	 * receiver and the reset broadcast overwrite it.
	 */
	String   iconUrl = "";
	/**
	 * Cleared while the reset broadcast writes the fields, so the TextWatcher and the pick
	 * receiver do not report those programmatic changes as "UserChangedSettings".
	 */
	boolean  broadcastEnabled = true;
	
	public final View findViewById(int id) {
		return contentView.findViewById(id);
	}
	
	public final Context getContext() {
		return this.activity;
	}
	
	@Override
	public View createTabContent(String tag) {
		// The layout, view and drawable ids are all resolved by name at runtime through
		// Ralnevan.__private.
		int layout_id = Ralnevan.__private.getLayoutId("ralnevan_userprofile");
        contentView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(layout_id, null);
		
		TextView support = (TextView)contentView.findViewById(Ralnevan.__private.getViewId("customerSupportLink"));
		// The label's text holds HTML markup; it is cast to String and re-rendered as styled text.
		CharSequence html = Html.fromHtml((String)support.getText());
		support.setText(html);
		support.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Uri uri = Uri.parse( "http://support.sdk.example/home" );
				// Opens the support link as an ACTION_VIEW intent from the hosting activity.
				activity.startActivity( new Intent(Intent.ACTION_VIEW, uri) );
			}
    	});
		
		// When the "user" extra is absent, only the support link and the tab receiver are set up,
		// and the fields keep their layout defaults.
		MBUUser newUser = (MBUUser)this.intent.getParcelableExtra( "user" );     
		USUserProfileContentFactory.this.isCurrentUser = this.intent.getBooleanExtra("currentUser", false);
		USUserProfileContentFactory.this.profileHandler = (IUSUserProfileActivity) this.intent.getSerializableExtra("profile_interface");
	
		// fall back to the default profile handler
		if( USUserProfileContentFactory.this.profileHandler == null )
			USUserProfileContentFactory.this.profileHandler = new USUserProfileImpl();
		
		IntentFilter filter = new IntentFilter();
        filter.addAction( "UserProfileTabChanged" );
        // Acts only on page "profile" and only once user is set. With "save" true it submits the
        // current field texts; otherwise it restores every field and the avatar from the stored
        // user, discarding unsaved edits.
        profileReceiver =  
                new BroadcastReceiver() {
                    public void onReceive( Context context, Intent intent ) {
                        String msg = intent.getStringExtra("page");
                        if("profile".equals(msg) && user != null){
                        	boolean saveEvent = intent.getBooleanExtra( "save", false);
                        	if(saveEvent){
	                        	
	                        	String comment = ((EditText)contentView.findViewById(Ralnevan.__private.getViewId("comment"))).getText().toString();
	                            String firstname = ((EditText)contentView.findViewById(Ralnevan.__private.getViewId("firstName"))).getText().toString();
	                            String lastname = ((EditText)contentView.findViewById(Ralnevan.__private.getViewId("lastName"))).getText().toString();
	
	                            profileHandler.onSave( USUserProfileContentFactory.this, firstname, lastname, comment, iconUrl );
                        	}
                        	else{
                        		// The setText calls below would otherwise trigger the watcher once
                        		// for each field.
                        		broadcastEnabled = false;
                        		((EditText)contentView.findViewById(Ralnevan.__private.getViewId("comment"))).setText(user.getAboutMe());
    							((EditText)contentView.findViewById(Ralnevan.__private.getViewId("firstName"))).setText(user.getFirstName());
    							((EditText)contentView.findViewById(Ralnevan.__private.getViewId("lastName"))).setText(user.getLastName());
    							// This also resets any avatar picked but not saved back to the
    							// stored thumbnail.
    							iconUrl = user.getThumbnailUrl(); 
    							ImageView imgView = (ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage"));
    							if( iconUrl.compareTo( "" ) != 0 ) {
    								Bitmap no_user_icon = BitmapFactory.decodeResource( activity.getResources(), Ralnevan.__private.getDrawableId("no_user_icon") );
    								// no_user_icon is the placeholder until the thumbnail arrives;
    								// the image is scaled with ImageScaler(128, 0), the same call
    								// used for the other remote avatars here.
    								new ImageLoader().loadImage( iconUrl, imgView, no_user_icon, new ImageScaler(128, 0) );
    							}
    							else
    								imgView.setImageResource( Ralnevan.__private.getDrawableId("no_user_icon") );
    							broadcastEnabled = true;
                        	}
                        }
                    }
                };
                
        // Registration uses the library context; when it is null the receiver is never registered
        // and tab broadcasts are ignored.
        Context c = Ralnevan.__private.getContext();
        if( c != null ) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(c);
            if (manager != null)
                manager.registerReceiver(profileReceiver, filter);
        }
			

		if( newUser != null ) {
			new StringBuilder()
				.append("User Data").append("\n")
				.append("- id: ").append( newUser.getId() ).append("\n")
				.append("- Nick: ").append( newUser.getNickname() ).append("\n")
				.append("- Name: ").append( newUser.getDisplayName() ).append("\n")
				.append("- About: ").append( newUser.getAboutMe() ).append("\n")
				.append("- Icon: ").append( newUser.getThumbnailUrl() ).append(" / ")
								   .append( newUser.getBadgeId() ).append("\n")
				.append("- current user: ").append( USUserProfileContentFactory.this.isCurrentUser ?  "Yes" : "No" )
				.toString();
				
			
			Logger.trace();
			
			// The nickname label is filled for every user, editable or not.
			TextView nickLabel = (TextView)contentView.findViewById(Ralnevan.__private.getViewId("username"));
			nickLabel.setText( newUser.getNickname() );

			final EditText firstNameText = (EditText)contentView.findViewById(Ralnevan.__private.getViewId("firstName"));
			final EditText lastNameText = (EditText)contentView.findViewById(Ralnevan.__private.getViewId("lastName"));
			final EditText commentText = (EditText)contentView.findViewById(Ralnevan.__private.getViewId("comment"));
			firstNameText.setText( newUser.getFirstName() );
			lastNameText.setText( newUser.getLastName() );
			commentText.setText( newUser.getAboutMe() );
			
			Button saveButton = (Button)contentView.findViewById(Ralnevan.__private.getViewId("saveButton"));
			
			// Only the current user gets the avatar picker, save button and change watcher.
			if( USUserProfileContentFactory.this.isCurrentUser ) {
				View.OnClickListener avatarClickListener = new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// before launching we have to handle the onPick event
		        		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {

		                    @Override
		                    public void onReceive(Context context, Intent intent) {
		                        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
		                        
		                        // locally stored images are shown straight from their path
		                        iconUrl = intent.getStringExtra( "RESULT_EXTRA_URL" );
		                        // Files under the app's files directory are shown by URI. Setting
		                        // null first forces ImageView to reload when the new path equals
		                        // the old one, for example after an image is overwritten at the
		                        // same path.
		                        if( iconUrl.startsWith( activity.getFilesDir().getPath() ) ) {
		                        	ImageView userImage = (ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage"));
		                        	userImage.setImageURI( null );
		                        	userImage.setImageURI( Uri.parse(iconUrl) );
		                        }
		                        else {
		                        	// For other sources a bitmap supplied in the result is used
		                        	// first; only without one is the URL loaded over the network
		                        	// with the placeholder.
		                        	Bitmap bmp = intent.getParcelableExtra( "RESULT_EXTRA_BMP" );
		                        	if(bmp != null)
		                        		((ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage") )).setImageBitmap( bmp );
		                        	else {
		                        		Bitmap no_user_icon = BitmapFactory.decodeResource( activity.getResources(), Ralnevan.__private.getDrawableId("no_user_icon") );
		                        		new ImageLoader().loadImage( iconUrl, (ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage") ), no_user_icon, new ImageScaler(128, 0) );
		                        	}
		                        }
		                        
		                        // A pick counts as a settings change unless a reset is in
		                        // progress.
		                        if(broadcastEnabled)
		                        	LocalBroadcastManager.getInstance( Ralnevan.__private.getContext() ).sendBroadcast( new Intent( "UserChangedSettings" ) );

		                    }

		                }, new IntentFilter( "ACTION_SHOW_AVATAR_PICKER" ) );
		        		
		        		// Without an "avatar_interface" extra the profile handler itself is cast,
		        		// so a custom handler must then also implement IUSAvatarPickerActivity, as
		        		// USUserProfileImpl does.
		        		IUSAvatarPickerActivity callback = (IUSAvatarPickerActivity)intent.getSerializableExtra("avatar_interface");
		        		if( callback == null )
		        			callback = (IUSAvatarPickerActivity)profileHandler;
				        
		        		profileHandler.onTapIcon( activity, callback );
		        	}
				};
				
				ImageView imgView = (ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage"));
				Button btnChange = (Button)contentView.findViewById(Ralnevan.__private.getViewId("changeButton"));
				imgView.setOnClickListener( avatarClickListener );
				btnChange.setOnClickListener( avatarClickListener );
				// The save button reads the final EditText references captured above, not fresh
				// lookups.
				saveButton.setOnClickListener( 
					new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							String comment = commentText.getText().toString();
							String firstname = firstNameText.getText().toString();
					        String lastname = lastNameText.getText().toString();
							profileHandler.onSave( USUserProfileContentFactory.this, firstname, lastname, comment, iconUrl );
						}
				    }
			    );
				
            	// Any edit to the three fields broadcasts "UserChangedSettings" to the library
            	// context, except during a reset.
            	TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                    	if(broadcastEnabled)
                    		LocalBroadcastManager.getInstance( Ralnevan.__private.getContext() ).sendBroadcast( new Intent( "UserChangedSettings" ) );
                    }
                };

                firstNameText.addTextChangedListener(watcher);
                lastNameText.addTextChangedListener(watcher);
                commentText.addTextChangedListener(watcher);

			}
			else {
				// Read-only mode hides both buttons and turns the fields into plain labels: not
				// focusable, not clickable, with a transparent background.
				Button btnChange = (Button)contentView.findViewById(Ralnevan.__private.getViewId("changeButton"));
				btnChange.setVisibility( View.GONE );				
				saveButton.setVisibility( View.GONE );
				firstNameText.setFocusable(false);
				firstNameText.setClickable(false);
				firstNameText.setBackgroundColor( 0x00000000 );
				lastNameText.setFocusable(false);
				lastNameText.setClickable(false);
				lastNameText.setBackgroundColor( 0x00000000 );
				commentText.setFocusable(false);
				commentText.setClickable(false);
				commentText.setBackgroundColor( 0x00000000 );
			}
			
			
			String thumb = newUser.getThumbnailUrl();
			ImageView imgView = (ImageView)contentView.findViewById(Ralnevan.__private.getViewId("userImage"));
			// user != newUser compares references. On the first call user is null, so a non-empty
			// thumbnail is loaded and becomes iconUrl. If the same user object is shown again, the
			// image and iconUrl are left as they are.
			if (thumb.compareTo("") != 0 && USUserProfileContentFactory.this.user != newUser ) {
				iconUrl = thumb;
				Bitmap no_user_icon = BitmapFactory.decodeResource(activity.getResources(), Ralnevan.__private.getDrawableId("no_user_icon"));
				new ImageLoader().loadImage(thumb, imgView, no_user_icon, new ImageScaler(128, 0));
			} else if( thumb.compareTo("") == 0 )
				imgView.setImageResource( Ralnevan.__private.getDrawableId("no_user_icon") );

			// Assigned last, so the reference comparison above sees the previously shown user.
			USUserProfileContentFactory.this.user = newUser;
		}
		
        return contentView;
	}

	
	
	/**
	 * The first result broadcast on "<tab activity class name>.Result" dismisses a save dialog still
	 * showing and unregisters this factory's receivers.
	 */
	USUserProfileContentFactory ( Activity activity, Intent intent ) {
        this.activity = activity;
        this.intent = intent;

        // Dismiss the progress dialog once the saved profile result is broadcast
        LocalBroadcastManager.getInstance(activity)
        .registerReceiver(new BroadcastReceiver() {
 			
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
				// The tab receiver is removed here as well, so after the first result neither save
				// nor reset broadcasts reach this factory.
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(profileReceiver);
				if( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();
				progressDialog = null;
			}
		}, new IntentFilter( USUserProfileTabActivity.getClassName() + ".Result" ) );

	}
	
	/**
	 * Requires user to be set and iconUrl to be non-null. When iconUrl equals the stored thumbnail
	 * the fields are sent directly; otherwise the photo step runs first and continues through
	 * handler.
	 */
	final void saveProfile( final String firstName, final String lastName, final String aboutMe, final String iconUrl, final ProfileSaveCallback callback ) {
		progressDialog = new ProgressDialog( USUserProfileContentFactory.this.activity );
		progressDialog.setTitle( Ralnevan.__private.getStringId("please_wait") );
		progressDialog.setMessage( activity.getString( Ralnevan.__private.getStringId("saving") ) );
        progressDialog.show();
		// Wraps the caller's callback so the progress dialog is dismissed before the result is
		// forwarded.
		ProfileSaveCallback cb = new ProfileSaveCallback() {
			
			@Override
			public void onSuccess(User user) {
				if( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();
				progressDialog = null;
				
				callback.onSuccess(user);
			}
			
			@Override
			public void onError(Error error) {
				if( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();
				progressDialog = null;
				
				callback.onError(error);
			}
		};
		
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A body starting with "{" is treated as JSON and the original iconUrl is kept.
				// Any other body, such as a bare URL string, replaces iconUrl in the profile
				// update.
				if (response.startsWith("{")) {
					sendProfileUpdate( firstName, lastName, aboutMe, iconUrl, cb );
					return;
			    }
				sendProfileUpdate( firstName, lastName, aboutMe, response, cb );
			}
			@Override
			public void onUnexpectedObject(JSONObject json) {
				// A parsed JSON object is success without a new URL, so the original iconUrl is
				// sent.
				sendProfileUpdate( firstName, lastName, aboutMe, iconUrl, cb );
			}
            
            @Override
            public void onFailure(Throwable e) {
            	// Photo failures dismiss the dialog themselves and go straight to the caller's
            	// callback, bypassing cb and skipping the profile update.
            	if( progressDialog != null && progressDialog.isShowing() )
    				progressDialog.dismiss();
    			progressDialog = null;
    			
                callback.onError( new Error( ErrorMap.NETWORK_UNAVAILABLE, e ) );
            }
            
            @Override
            public void onError(final Error error, final JSONObject errorResponse) {
            	if( progressDialog != null && progressDialog.isShowing() )
    				progressDialog.dismiss();
    			progressDialog = null;
    			
                callback.onError(error);
            }
		};
		
		// Example: a picked local file path differs from the stored thumbnail URL, so the upload
		// runs; an unchanged URL skips straight to sendProfileUpdate.
		if( !iconUrl.equals(this.user.getThumbnailUrl()) ) {
			try {
				ApiClient client = Ralnevan.__private.getApiClientFactory().createClient(1);
				client.setBaseUrl(UrlBuilder.rootUrl(Ralnevan.__private.getServerUrl(), Ralnevan.getInstance().getAppKey()));
                File file;
                file = new File( iconUrl );
                PhotoUploader uploader = new PhotoUploader(client, this.user.getId(), file, handler);
                // Paths outside the app's files folder go through deletePhoto; local files are sent
                // with replacePhoto. The uploader was given handler, so success in either case
                // continues to sendProfileUpdate.
                if( !iconUrl.startsWith( activity.getFilesDir().getPath() ) )
	                 uploader.deletePhoto( handler );
                else
                	uploader.replacePhoto();
			} catch (InvalidCredentialsConfigurationException e) {
				// handler.onFailure wraps this error as the cause of a NETWORK_UNAVAILABLE error.
				handler.onFailure(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
			}
		}
		else
			sendProfileUpdate( firstName, lastName, aboutMe, iconUrl, cb );
	}
	
	/**
	 * Sends a PUT to the users URL at path "/<id>" with the name, about-me and avatar fields as
	 * form parameters. The local user is updated only after the server answers with a JSON object.
	 */
	private void sendProfileUpdate( final String firstName, final String lastName, final String aboutMe, final String iconUrl, final ProfileSaveCallback callback ) {
		ApiClient client;
		try {
			client = Ralnevan.__private.getApiClientFactory().createClient(1);
	        client.setBaseUrl(UrlBuilder.usersUrl(Ralnevan.__private.getServerUrl(), Ralnevan.getInstance().getAppKey()));
	
	        HttpRequest request = new HttpRequest();
	        request.setMethod("PUT");
	        request.setPath("/" + this.user.getId());
	        FormParams params = new FormParams();
	        // The avatar value is sent under the BADGE_ID key; a local path here has already been
	        // replaced with the upload response or kept as-is by the photo step.
	        params.put(MBUUser.Field.BADGE_ID.getKey(), iconUrl);
	
	        // Null texts are sent as empty strings so each field is always present in the form.
	        params.put(MBUUser.Field.FIRST_NAME.getKey(), firstName == null ? "" : firstName);
	        params.put(MBUUser.Field.LAST_NAME.getKey(), lastName == null ? "" : lastName);
	        params.put(MBUUser.Field.ABOUT_ME.getKey(), aboutMe == null ? "" : aboutMe);

	        request.setBody(params);
	
	        client.send(request,  new JsonHttpResponseHandler() {
	            @Override
	            public void onUnexpectedObject(JSONObject json) {
	                Logger.debug("RalnevanJsonHttpResponseHandler", "Success! Response: " + json.toString());
	                // The local copy changes only after success, so a failed save leaves user
	                // intact and a later reset restores the old values.
	                USUserProfileContentFactory.this.user.setAboutMe( aboutMe );
	                USUserProfileContentFactory.this.user.setFirstName( firstName );
	                USUserProfileContentFactory.this.user.setLastName( lastName );
	                USUserProfileContentFactory.this.user.setThumbnailUrl( iconUrl );
	                callback.onSuccess(USUserProfileContentFactory.this.user);
	            }
	            
	            @Override
	            public void onUnexpectedArray(JSONArray array) {
	            	// A JSON array is not a valid reply to this update and is reported as an
	            	// unexpected server response.
	            	callback.onError( new Error( ErrorMap.SERVER_UNEXPECTED_RESPONSE ) );
	            }
	            
	            @Override
	            public void onError(final Error error, final JSONObject errorResponse) {
	            	callback.onError(error);
	            }
	            
	            @Override
	            public void onFailure(Throwable e) {
	            	// The base handler runs first; the caller then receives NETWORK_UNAVAILABLE
	            	// without the cause.
	            	super.onFailure(e);
	                callback.onError( new Error( ErrorMap.NETWORK_UNAVAILABLE ) );
	            }
	        });
		} catch (InvalidCredentialsConfigurationException e1) {
			e1.printStackTrace();
			// The client could not be created, for example before the library is initialised; the
			// callback still fires, so the dialog wrapped in cb is dismissed.
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
		}

	}
}
