package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.bitmap.ImageScaler;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.adapter.AvatarAdapter;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Grid of avatar choices: the camera and gallery entries the callback puts first, then the badge
 * icons it fetches. A pick is reported with the local broadcast "ACTION_SHOW_AVATAR_PICKER"
 * (RESULT_EXTRA_URL, and RESULT_EXTRA_BMP when a bitmap is at hand) and to the callback's
 * USAvatarPickerOnPick; back reports onCancel.
 */
public class USAvatarPickerActivity extends RalnevanActivity {

	/**
	 * Supplies the avatar list and the pick handler. Serializable, because it travels to this
	 * activity as the "avatar_interface" extra.
	 */
	public interface IUSAvatarPickerActivity extends Serializable {
		ArrayList<String> getAvatarUrls( Activity activity, USAvatarPickerOnGetIconsComplete onComplete );
		USAvatarPickerOnPick getAvatarOnPick();
	}

	/**
	 * Reports the complete avatar list once the badges have been fetched.
	 */
	public interface USAvatarPickerOnGetIconsComplete {
		void onSuccess( ArrayList<String> urls );
	}

	/**
	 * Told of the avatar chosen, or that the picker was left without a choice.
	 */
	public interface USAvatarPickerOnPick extends Serializable {
		void onSelect( String url );
		void onCancel();
	}

	private static final String ACTION_SHOW_AVATAR_PICKER = "ACTION_SHOW_AVATAR_PICKER";
	private static final String RESULT_EXTRA_URL = "RESULT_EXTRA_URL";
	private static final String RESULT_EXTRA_BMP = "RESULT_EXTRA_BMP";

	private static final String CHOOSE_CAMERA = "choose_camera";
	private static final String CHOOSE_PICTURE = "choose_picture";

	private static final String TAG = "USAvatarPickerActivity";
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PICTURE = 2;
	/**
	 * The picked photo is always written to this one file, which the profile tab shows straight
	 * from its path.
	 */
	private static final String AVATAR_FILE_NAME = "avatar.png";
	private static final int AVATAR_MAX_SIZE = 256;

	private IUSAvatarPickerActivity callback;
	private ArrayList<String> avatarUrls;
	private AvatarAdapter adapter;

	public static void launch( Activity activity, IUSAvatarPickerActivity callback ) {
		Intent intent = new Intent( activity, USAvatarPickerActivity.class );
		intent.putExtra( "avatar_interface", callback );
		activity.startActivity( intent );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( Ralnevan.__private.getLayoutId( "ralnevan_avatar_picker" ) );

		TextView header = (TextView)findViewById( Ralnevan.__private.getViewId( "headerText" ) );
		header.setText( Ralnevan.__private.getStringId( "select_image" ) );

		callback = (IUSAvatarPickerActivity)getIntent().getSerializableExtra( "avatar_interface" );

		// The callback returns the camera and gallery entries at once and adds the badges to this
		// same list when they arrive.
		avatarUrls = callback.getAvatarUrls( this, new USAvatarPickerOnGetIconsComplete() {
			@Override
			public void onSuccess( final ArrayList<String> urls ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if( avatarUrls != null && urls != avatarUrls ) {
							avatarUrls.clear();
							avatarUrls.addAll( urls );
						}
						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				});
			}
		});

		adapter = new AvatarAdapter( this, avatarUrls, new AvatarAdapter.AvatarCallback() {
			@Override
			public View.OnClickListener createClickListener( final String imageUrl ) {
				return new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						onAvatarClicked( imageUrl, (ImageView)v );
					}
				};
			}

			@Override
			public void bindImage( ImageView view, String imageUrl ) {
				if( CHOOSE_CAMERA.equals( imageUrl ) )
					view.setImageResource( Ralnevan.__private.getDrawableId( "button_outcamera" ) );
				else if( CHOOSE_PICTURE.equals( imageUrl ) )
					view.setImageResource( Ralnevan.__private.getDrawableId( "button_outgallery" ) );
				else {
					Bitmap placeHolder = BitmapFactory.decodeResource( getResources(), Ralnevan.__private.getDrawableId( "no_user_icon" ) );
					new ImageLoader().loadImage( imageUrl, view, placeHolder, new ImageScaler( 128, 0 ) );
				}
			}
		});

		GridView grid = (GridView)findViewById( Ralnevan.__private.getViewId( "avatarImagesGrid" ) );
		grid.setAdapter( adapter );
	}

	private void onAvatarClicked( String imageUrl, ImageView view ) {
		Logger.debug( TAG, "picked " + imageUrl );
		if( CHOOSE_CAMERA.equals( imageUrl ) ) {
			startActivityForResult( new Intent( MediaStore.ACTION_IMAGE_CAPTURE ), REQUEST_CAMERA );
		}
		else if( CHOOSE_PICTURE.equals( imageUrl ) ) {
			Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
			intent.setType( "image/*" );
			startActivityForResult( Intent.createChooser( intent, getString( Ralnevan.__private.getStringId( "select_image" ) ) ), REQUEST_PICTURE );
		}
		else {
			// A badge: the bitmap already shown in the grid goes along, so the profile tab need
			// not fetch it again.
			Bitmap bmp = null;
			Drawable drawable = view.getDrawable();
			if( drawable instanceof BitmapDrawable )
				bmp = ((BitmapDrawable)drawable).getBitmap();
			pick( imageUrl, bmp );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// A cancelled camera or gallery leaves the picker open for another choice.
		if( resultCode != Activity.RESULT_OK || data == null )
			return;

		Bitmap bmp = null;
		if( requestCode == REQUEST_CAMERA ) {
			Bundle extras = data.getExtras();
			if( extras != null )
				bmp = (Bitmap)extras.get( "data" );
		}
		else if( requestCode == REQUEST_PICTURE ) {
			bmp = decodePicture( data.getData() );
		}
		else
			return;

		if( bmp == null ) {
			Logger.warn( TAG, "No image returned for request " + requestCode );
			return;
		}

		File file = new File( getFilesDir(), AVATAR_FILE_NAME );
		FileOutputStream out = null;
		try {
			out = new FileOutputStream( file );
			bmp.compress( Bitmap.CompressFormat.PNG, 100, out );
		} catch( IOException e ) {
			Logger.error( TAG, "Could not store the picked image", e );
			return;
		} finally {
			if( out != null ) {
				try { out.close(); } catch( IOException e ) { }
			}
		}

		pick( file.getAbsolutePath(), bmp );
	}

	/**
	 * Reads the chosen picture, sampled down so that its longer side is near AVATAR_MAX_SIZE.
	 */
	private Bitmap decodePicture( Uri uri ) {
		if( uri == null )
			return null;
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream( uri );
			BitmapFactory.decodeStream( in, null, bounds );
			in.close();

			int sample = 1;
			while( Math.max( bounds.outWidth, bounds.outHeight ) / (sample * 2) >= AVATAR_MAX_SIZE )
				sample *= 2;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream( uri );
			return BitmapFactory.decodeStream( in, null, options );
		} catch( IOException e ) {
			Logger.error( TAG, "Could not read the picked image", e );
			return null;
		} finally {
			if( in != null ) {
				try { in.close(); } catch( IOException e ) { }
			}
		}
	}

	/**
	 * Reports the choice to the profile tab and the callback, then closes the picker.
	 */
	private void pick( String url, Bitmap bmp ) {
		Intent result = new Intent( ACTION_SHOW_AVATAR_PICKER );
		result.putExtra( RESULT_EXTRA_URL, url );
		if( bmp != null )
			result.putExtra( RESULT_EXTRA_BMP, bmp );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result );

		callback.getAvatarOnPick().onSelect( url );
		finish();
	}

	@Override
	public void onBackPressed() {
		callback.getAvatarOnPick().onCancel();
		super.onBackPressed();
	}
}
