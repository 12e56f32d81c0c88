/*
 * Hosts an untitled, indeterminate spinner dialog that shows the "please_wait" string in a support
 * DialogFragment that cannot be cancelled.
 */
package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Window;

public final class ProgressDialogFragment extends DialogFragment {
	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}
	
	public ProgressDialogFragment() {
		// Set in the constructor so that the back key and outside touches cannot dismiss the
		// dialog.
		setCancelable(false);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(ResourceIds.getStringId(getActivity(), "please_wait")));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener () {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key so it has no effect on the dialog, while
				// other keys keep their default handling.
				return keyCode==KeyEvent.KEYCODE_SEARCH;
			}
		});
		return progressDialog;
	}
	
	public final void dismissQuietly() {
		// Runs the base fragment's dismissal handling directly with a null dialog, instead of
		// calling dismiss().
		super.onDismiss(null);
	}
}
