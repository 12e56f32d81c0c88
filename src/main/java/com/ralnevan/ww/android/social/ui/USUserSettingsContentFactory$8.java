package com.ralnevan.ww.android.social.ui;

import android.widget.CompoundButton;

// Referenced classes of package com.ralnevan.ww.android.social.ui:
//            USUserSettingsContentFactory

final class USUserSettingsContentFactory$8
	implements android.widget.CompoundButton.OnCheckedChangeListener
{

	final USUserSettingsContentFactory settingsFactory;

	USUserSettingsContentFactory$8(USUserSettingsContentFactory settingsFactory)
	{
		super();
		this.settingsFactory = settingsFactory;
	}

	/**
	 * Checkbox toggles count as changes, the same as text edits.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		settingsFactory.notifySettingsChanged();
	}
}
