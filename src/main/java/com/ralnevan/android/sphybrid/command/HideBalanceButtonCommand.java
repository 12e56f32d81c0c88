/*
 * Hides the game view's balance button for the /hide_balance_button path and ignores the command's
 * parameters.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * Hides the balance button.
 */
public class HideBalanceButtonCommand implements Command  {

	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/hide_balance_button";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		// This is the inverse of ShowBalanceButtonCommand's showBalanceButton call.
		activity.getGameViewController().hideBalanceButton();
	}

}
