package com.ralnevan.android.sphybrid.command;

/**
 * Thrown when a command URI names a path that no command is registered for.
 */
public class UnsupportedCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param url the command URI that could not be dispatched
	 */
	public UnsupportedCommandException(String url) {
		super("Unsupported command: " + url);
	}
}
