package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.Toast;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.social.common.Service;

import java.util.Map;

/**
 * Updates the session id on spgw when the user login to a different account 
 * without having to restart the game. 
 *
 */
public class ReauthorizeCommand implements Command {
	
	private static final String TAG = "ReauthorizeCommand";
	
	/**
	 * 
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/reauthorize";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(final WebGameFrameworkActivity activity, Map<String, String> params) {
		final String redirectURL;
		String gameURLPath = params.get("path"); // a game path takes precedence over a full "url"
		if (gameURLPath != null) {
			redirectURL = GameUtil.getRealURL(gameURLPath);
		}
		else {
			// Without "path" the "url" parameter is used as is. If both are missing, redirectURL
			// is null.
			redirectURL = params.get("url");	
		}
		Log.d(TAG, "redirectURL = " + redirectURL);
		// Not cancelable. Every branch of the login callback below dismisses it.
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage("reauthorizing...");
		dialog.show();
		
		// re-login the user so that the user can relogin through the webview
		Service.executeLogin(activity, new Service.IExecuteLoginCallback() {	
			
			@Override
			public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				switch (status) {
					case success:
						// create a session id for spgw
						activity.getLoginSessionHandler().createSession(new LoginSessionHandler.OnCreateSessionComplete() {
							
							@Override
							public void onSuccess(String sessionId) {
								dialog.dismiss();
								// Pending debit transactions are cancelled once the new session
								// exists, before the redirect loads.
								PurchaseItemCommand.cancelAllPendingTransaction();
								String url = redirectURL;
								// The session id is appended only for the game host, e.g. path
								// "top" loads getRealURL("top") + "?session_id=" + id ("&" after a query).
								if (isGameURL(redirectURL)) {
									url += (url.contains("?") ? "&" : "?") + "session_id=" + sessionId;
								} else {
									Log.i(TAG, "session id is only passed to the game host");
								}
								activity.getGameViewController().loadURL(url);
							}
							
							@Override
							public void onError(WGFError e) {
								dialog.dismiss();
								Toast.makeText(activity, e.getDescription(), 1000).show();
							}
						});
						break;
					// Error and cancel only log, and the current page stays loaded.
					case error:
						dialog.dismiss();
						Log.i(TAG, "Reauthorize process had an error " + error.getCode() + ": " + error.getDescription());
						break;
					case cancel:
						dialog.dismiss();
						Log.i(TAG, "Reauthorize process was cancelled");
						break;
				}
			}
		});
	}

	/**
	 * Compares hosts case-insensitively with the host of getRealURL(""). A null URL or one without
	 * a host is never a game URL.
	 */
	private static boolean isGameURL(String url) {
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		String gameHost = Uri.parse(GameUtil.getRealURL("")).getHost();
		return host != null && host.equalsIgnoreCase(gameHost);
	}
}
