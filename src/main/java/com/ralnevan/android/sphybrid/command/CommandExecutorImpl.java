/*
 * Dispatches command URIs to registered Command objects: register fills a path-keyed map, and
 * execute parses a URI, uses its path as the key and passes the decoded query parameters and the
 * construction-time activity to the matching command.
 */
package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutorImpl implements CommandExecutor {
	private final Map <String, Command> map = new HashMap<String, Command>();
	private final WebGameFrameworkActivity activity;

	public CommandExecutorImpl(WebGameFrameworkActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * @see CommandExecutor#register(String, Command)
	 */
	@Override
	public void register(String path, Command command) {
		// A second registration for the same path replaces the first.
		map.put(path, command);
	}
	
	/**
	 * @see CommandExecutor#execute(String)
	 */
	@Override
	public void execute(String url) throws UnsupportedCommandException {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		Map<String, String> params = parseQuery(uri.getEncodedQuery());
		
		Command command = map.get(path);
		// Only the path selects the command; the scheme and host play no part in the lookup.
		if(command == null)
			throw new UnsupportedCommandException(url);
		command.execute(activity, params);
	}
	
	/**
	 * Parses the encoded query of a command URI into key-value pairs.
	 * @param query
	 */
	protected Map<String, String> parseQuery(String query) {
		Map<String, String> hash = new HashMap<String, String>();
		if (query == null || !(query.length() > 0)) {
		    return hash;
		}
		final String[] pairStrings = query.split("&");
		for(final String string: pairStrings) {
			final String[] array = string.split("=");
			// Only pairs with exactly one '=' are kept: "file=a.mp4&x&k=" yields just
			// {file=a.mp4}, and a repeated key keeps its last value.
			if(array.length == 2) {
				hash.put(Uri.decode(array[0]), Uri.decode(array[1]));
			}
		}
		return hash;
	}

	/**
	 * @see CommandExecutor#getCommand(String)
	 */
	@Override
	public Command getCommand(String path) {
		return map.get(path);
	}
}
