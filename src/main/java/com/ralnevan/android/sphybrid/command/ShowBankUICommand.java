package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.Map;

/**
 * Opens the Ralnevan bank, where the user buys coins.
 */
public class ShowBankUICommand implements Command {

	private static String TAG = "ShowBankUICommand";

	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/show_bank_ui";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(final WebGameFrameworkActivity activity, Map<String, String> params) {
		// Takes no parameters; params may be null. The balance button is refreshed when the bank
		// closes, since coins may have been bought.
		Service.openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {

			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				Log.e(TAG, "bank dialog error: " + error.getDescription());
			}

			@Override
			public void onDismiss() {
				activity.getGameViewController().updateBalanceButton();
			}
		});
	}
}
