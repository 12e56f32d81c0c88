/*
 * Wraps a short Toast placed at the top centre, built from either a string resource or plain text
 * through two static factories; show() displays it.
 */
package com.ralnevan.ww.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ralnevan.global.android.logging.Logger;

public final class Toaster {
	Toast toast;
	
	private Toaster (Context context, int messageResId) {
		// Resolves the resource to text first, so both factories share the text constructor.
		this(context, context.getString(messageResId));
	}
	
	private Toaster(Context context, String message) {
		Logger.verbose("MBToast", "Creating toast: " + message);
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public void show() {
		toast.show();
	}
	
	
	public static Toaster makeFromResId (Context context, int messageResId) {
		return new Toaster(context, messageResId);
	}
	
	public static Toaster makeFromText (Context context, String message) {
		return new Toaster(context, message);
	}
}
