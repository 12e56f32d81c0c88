package com.ralnevan.ww.android.social.ui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.Session;

// Referenced classes of package com.ralnevan.ww.android.social.ui:
//            USUserSettingsContentFactory

final class USUserSettingsContentFactory$9
	implements USUserSettingsContentFactory.SaveResponseHandler
{

	final USUserSettingsContentFactory settingsFactory;

	USUserSettingsContentFactory$9(USUserSettingsContentFactory settingsFactory)
	{
		super();
		this.settingsFactory = settingsFactory;
	}

	/**
	 * Runs after the server accepted the save. It updates the session's current user, broadcasts
	 * "User_Saved" with the user and page "settings", then forwards to saveResponseHandler. When
	 * the session holds another user, only the error is forwarded.
	 */
	public void onSaved()
	{
		try
		{
			Ralnevan.__private.getSession().saveUser(settingsFactory.user);
		}
		catch(Session.LoggedInWithADifferentUser ex) {
			settingsFactory.saveResponseHandler.onSaveError(USUserSettingsContentFactory.SaveError.ERROR, new Error(ErrorMap.LOGGED_IN_WITH_A_DIFFERENT_USER));
			return;
		}
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext());
		Intent i = new Intent("User_Saved");
		i.putExtra("user", settingsFactory.user);
		i.putExtra("page", "settings");
		manager.sendBroadcast(i);
		settingsFactory.saveResponseHandler.onSaved();
	}

	public void onSaveError(USUserSettingsContentFactory.SaveError errorType, Error error)
	{
		// Errors pass through unchanged.
		settingsFactory.saveResponseHandler.onSaveError(errorType, error);
	}
}
