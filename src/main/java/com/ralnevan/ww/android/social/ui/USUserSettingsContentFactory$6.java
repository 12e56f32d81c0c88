package com.ralnevan.ww.android.social.ui;

import android.view.View;

// Referenced classes of package com.ralnevan.ww.android.social.ui:
//            USUserSettingsContentFactory

final class USUserSettingsContentFactory$6
	implements android.view.View.OnClickListener
{

	final USUserSettingsContentFactory settingsFactory;

	USUserSettingsContentFactory$6(USUserSettingsContentFactory settingsFactory)
	{
		super();
		this.settingsFactory = settingsFactory;
	}

	/**
	 * The save button takes the same path as a "save" broadcast.
	 */
	public void onClick(View v)
	{
		settingsFactory.onSave();
	}
}
