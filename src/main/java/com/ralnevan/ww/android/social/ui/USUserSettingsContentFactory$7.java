package com.ralnevan.ww.android.social.ui;

import android.text.Editable;
import android.text.TextWatcher;

// Referenced classes of package com.ralnevan.ww.android.social.ui:
//            USUserSettingsContentFactory

final class USUserSettingsContentFactory$7
	implements TextWatcher
{

	final USUserSettingsContentFactory settingsFactory;

	USUserSettingsContentFactory$7(USUserSettingsContentFactory settingsFactory)
	{
		super();
		this.settingsFactory = settingsFactory;
	}

	/**
	 * Fires after every edit of the email, new password or confirmation field. This includes
	 * programmatic setText while broadcastEnabled is true.
	 */
	public void afterTextChanged(Editable s)
	{
		settingsFactory.notifySettingsChanged();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
