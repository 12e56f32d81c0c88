package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralnevan.global.android.Ralnevan;

// Referenced classes of package com.ralnevan.ww.android.social.ui:
//            USUserSettingsContentFactory

final class USUserSettingsContentFactory$5 extends BroadcastReceiver
{
	final USUserSettingsContentFactory settingsFactory;
	final Activity hostActivity;

	USUserSettingsContentFactory$5(USUserSettingsContentFactory settingsFactory, Activity a)
	{
		super();
		this.settingsFactory = settingsFactory;
		this.hostActivity = a;
	}

	/**
	 * Acts only on page "settings". With extra "save" true it saves. Otherwise it discards edits:
	 * it restores email and opt-in from user and clears both password fields.
	 */
	public void onReceive(Context context, Intent intent)
	{
		String page = intent.getStringExtra("page");

		if("settings".equals(page))
		{
			if(intent.getBooleanExtra("save", false) == true)
			{
				settingsFactory.onSave();
			}
			else
			{
				// Change broadcasts are off while the fields are reset, so the reset is not
				// reported as a user edit. They are turned back on at the end.
				settingsFactory.broadcastEnabled = false;
				((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("emailAddress"))).setText(settingsFactory.user.getEmail());
				((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("newPassword"))).setText("");
				((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("confirmPassword"))).setText("");
				((CheckBox)settingsFactory.findViewById(Ralnevan.__private.getViewId("gameNewsCheckbox"))).setChecked(settingsFactory.user.isOptedIn());
				settingsFactory.broadcastEnabled = true;
			}
		}
	}
}
