package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * Represents a command encoded in URI to be executed in a specific context.
 */
public interface Command {
	/**
	 * Returns path of the command.
	 */
	public String getName();
	
	/**
	 * Executes the command.
	 */
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params);
}
