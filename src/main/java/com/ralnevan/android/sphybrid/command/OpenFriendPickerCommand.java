/*
 * Opens the friend picker over the activity for the /open_friend_picker path. It does not read the
 * command's parameters and always passes the fixed argument 10.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * Opens the Ralnevan friend picker.
 */
public class OpenFriendPickerCommand implements Command {
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/open_friend_picker";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		// Picks, sent invites, errors and dismissal all reach the handler below, and none of its
		// methods acts on them, so the game view stays as it was.
		Service.openFriendPicker(activity, 10, new IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler() {
			
			@Override
			public void onPicked(List<String> userIds) {
				
			}
			
			@Override
			public void onInviteSent(List<String> userIds) {
				
			}
			
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				
			}
			
			@Override
			public void onDismiss() {
				
			}
		});
	}
}
