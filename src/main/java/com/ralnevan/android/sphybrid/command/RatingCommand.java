/*
 * Shows a two-button rating prompt. Its title, message, button labels and target URL all come from
 * string resources, and the command's parameters are not read.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.ww.a819.d2_android.R;

import java.util.Map;

/**
 * Asks the user to rate the game.
 */
public class RatingCommand implements Command {
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/rating";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(final WebGameFrameworkActivity activity, Map<String, String> params) {
		// Declared final so the positive button's listener can read the rating URL after execute
		// returns.
		final Resources resources = activity.getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle(resources.getString(R.string.ratingTitle));
		dialog.setMessage(resources.getString(R.string.ratingDescription));
		
		dialog.setPositiveButton(resources.getString(R.string.ratingOK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Loads the rating URL directly into the game WebView.
				activity.getGameViewController().getWebView().loadUrl(resources.getString(R.string.ratingURL));
			}
		});

		dialog.setNegativeButton(resources.getString(R.string.ratingNG), new DialogInterface.OnClickListener() {

			// The negative button has no action of its own; AlertDialog closes itself when either
			// button is tapped.
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
			}
		});

		dialog.show();
	}
}
