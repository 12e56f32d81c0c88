package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * Sent when the user disagrees to terms and conditions.
 */
public class DisagreeCommand implements Command {
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/disagree";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map)
	 */
	@Override
	public void execute(final WebGameFrameworkActivity activity, Map<String, String> params) {
		// Params are ignored. Only the finish dialog is shown, and the stored agreement is left as
		// it is.
		GameUtil.showFinishDialog(activity);
	}
}
