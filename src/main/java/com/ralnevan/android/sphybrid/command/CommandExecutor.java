package com.ralnevan.android.sphybrid.command;

/**
 * Takes an {@link Command} object and executes it.
 */
public interface CommandExecutor {
	/**
	 * Scheme for commands.
	 */
	public static final String SCHEME = "sphybrid";
	
	/**
	 * Sets command to be executable within this instance.
	 * @param path
	 * @param command
	 */
	public void register(String path, Command command);
	
	/**
	 * Execute a command in URI in this instance.
	 * @param url
	 * @throws UnsupportedCommandException
	 */
	public void execute(String url) throws UnsupportedCommandException;
	
	/**
	 * Returns a {@link Command} associated with 'path' if any exists,
	 * and returns null otherwise.
	 * 
	 * @param path
	 */
	public Command getCommand(String path);
}
