package com.ralnevan.android.sphybrid.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * Sent when the user agrees to terms and conditions.
 */
public class AgreeCommand implements Command {
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/agree";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		String agreementVersion = params.get("agreementVersion");
		
		// stores the agreed terms version for the game
		SharedPreferences pref = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("agreementVersion", agreementVersion);
		// commit() writes synchronously, so the agreed version is stored before push registration
		// and the game load below.
		editor.commit();
		
		// Push registration happens only once the terms are agreed, ahead of the game top page.
		activity.getGameViewController().getC2DMController().register();
		
		// Actually load the game.
		activity.getGameViewController().loadGameTop();
	}
}
