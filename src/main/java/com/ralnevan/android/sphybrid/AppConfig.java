/*
 * Holds application settings read from Android resources: string values in a map keyed by
 * ConfigKey, plus a footer flag and two string arrays. init must run before any getter, since the
 * map is null until then. The server type chooses between the production and sandbox consumer
 * credentials. The URL getters join a scheme, the current game server and a stored path, so
 * setGameServer redirects every URL built afterward.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.ralnevan.global.android.ServerMode;
import com.ralnevan.ww.a819.d2_android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Config class of application, such as OAuth consumer key, secret, etc.
 *
 */
public class AppConfig {

	private static String TAG = "ApaConfig";
	private static String APPKEY_PLACE_HOLDER = "Place Your";

	public static boolean hasAppConfigured(Activity activity) { 
		// True only when the placeholder text appears nowhere in the appId resource; it reads the
		// resource directly, so it works before init.
		return activity.getResources().getString(R.string.appId).indexOf(APPKEY_PLACE_HOLDER) == -1;
	}

	public static void init(Activity activity) {
		try {
			// A fresh map replaces any earlier one, so calling init again discards a server set by
			// setGameServer.
			sConfigMap = new HashMap<ConfigKey, String>();
			sConfigMap.put(ConfigKey.APPID, activity.getResources().getString(R.string.appId));
			sConfigMap.put(ConfigKey.SERVER_TYPE, activity.getResources().getString(R.string.serverType));
			sConfigMap.put(ConfigKey.REGION, activity.getResources().getString(R.string.region));
			sConfigMap.put(ConfigKey.CONSUMER_KEY_SANDBOX, activity.getResources().getString(R.string.consumerKeySandbox));
			sConfigMap.put(ConfigKey.CONSUMER_SECRET_SANDBOX, activity.getResources().getString(R.string.consumerSecretSandbox));
			sConfigMap.put(ConfigKey.CONSUMER_KEY_PRODUCTION, activity.getResources().getString(R.string.consumerKeyProduction));
			sConfigMap.put(ConfigKey.CONSUMER_SECRET_PRODUCTION, activity.getResources().getString(R.string.consumerSecretProduction));
			sConfigMap.put(ConfigKey.GAME_SERVER, activity.getResources().getString(R.string.gameServer));
			sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, activity.getResources().getString(R.string.authorizeAPIPath));
			sConfigMap.put(ConfigKey.SESSION_API_PATH, activity.getResources().getString(R.string.sessionAPIPath));
			sConfigMap.put(ConfigKey.TOP_PAGE_PATH, activity.getResources().getString(R.string.topPagePath));
			sConfigMap.put(ConfigKey.CREATE_TRANSACTION_API_PATH, activity.getResources().getString(R.string.createTransactionAPIAPath));
			sConfigMap.put(ConfigKey.CLOSE_TRANSACTION_API_PATH, activity.getResources().getString(R.string.closeTransactionAPIPath));
			sConfigMap.put(ConfigKey.CREATE_TRANSACTION_API_PATH_FOR_GACHA, activity.getResources().getString(R.string.createTransactionAPIAPathForGacha));
			sConfigMap.put(ConfigKey.CLOSE_TRANSACTION_API_PATH_FOR_GACHA, activity.getResources().getString(R.string.closeTransactionAPIPathForGacha));
			footerVisible = activity.getResources().getBoolean(R.bool.footerVisible);
			customButtonURLs = activity.getResources().getStringArray(R.array.customButtonURLs);
			insideHosts = activity.getResources().getStringArray(R.array.insideHosts);
		} catch (Resources.NotFoundException e) {
			// A missing resource stops loading at that point and finishes the activity, leaving
			// the map partly filled and the later fields at their previous values.
			e.printStackTrace();
			activity.finish();
		}
	}

	/**
	 * Keys under which init stores string resources in sConfigMap.
	 */
	public static enum ConfigKey {
		// App specific config keys
		APPID,
		CONSUMER_KEY_PRODUCTION,
		CONSUMER_SECRET_PRODUCTION,
		CONSUMER_KEY_SANDBOX,
		CONSUMER_SECRET_SANDBOX,
		SERVER_TYPE,
		REGION,

		// Game specific config keys
		GAME_SERVER,
		AUTHORIZE_API_PATH,
		SESSION_API_PATH,
		TOP_PAGE_PATH,
		CREATE_TRANSACTION_API_PATH,
		CLOSE_TRANSACTION_API_PATH,
		CREATE_TRANSACTION_API_PATH_FOR_GACHA,
		CLOSE_TRANSACTION_API_PATH_FOR_GACHA,

		// specific hosts for in-app links
		INSIDE_HOSTS,
	}
	/**
	 * These stay false and null until init assigns them from resources.
	 */
	private static boolean footerVisible;
	private static String[] customButtonURLs;
	private static String[] insideHosts;

	private static Map<ConfigKey, String> sConfigMap = null;

	private AppConfig() {}


	public static boolean isFooterVisible() {
		return footerVisible;
	}

	public static String getStringValue(ConfigKey key) {
		return sConfigMap.get(key);
	}

	public static String getAppID() {
		return sConfigMap.get(ConfigKey.APPID);
	}

	public static ServerMode getServerType() {
		ServerMode serverMode = null;
		String serverTypeStr = sConfigMap.get(ConfigKey.SERVER_TYPE);
		// Values are matched exactly and case-sensitively; anything else leaves serverMode null,
		// and a missing entry throws NullPointerException.
		if (serverTypeStr.equals("sandbox")) {
			serverMode = ServerMode.SANDBOX;
		} else if (serverTypeStr.equals("production")) {
			serverMode = ServerMode.PRODUCTION;
		}
		Log.v(TAG, "servermode = " + serverMode);
		return serverMode;
	}

	public static String getConsumerKey() {
		// Only PRODUCTION picks the production key; SANDBOX and an unrecognized type both fall to
		// the sandbox key.
		return getServerType() == ServerMode.PRODUCTION ? sConfigMap.get(ConfigKey.CONSUMER_KEY_PRODUCTION) : sConfigMap.get(ConfigKey.CONSUMER_KEY_SANDBOX);
	}

	public static String getConsumerSecret() {
		return getServerType() == ServerMode.PRODUCTION ? sConfigMap.get(ConfigKey.CONSUMER_SECRET_PRODUCTION) : sConfigMap.get(ConfigKey.CONSUMER_SECRET_SANDBOX);
	}

	public static String getGameServer() {
		return sConfigMap.get(ConfigKey.GAME_SERVER);
	}

	public static void setGameServer(String server) {
		// Updates the host used by every URL getter until init runs again.
		sConfigMap.put(ConfigKey.GAME_SERVER, server);
	}

	/**
	 *
	 * @return The game top url.
	 */
	public static String getGameTopURL() {
		// No separator is added between server and path, so each stored path needs its own leading
		// slash; the server is read on every call, so changes take effect immediately.
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.TOP_PAGE_PATH);
	}

	public static String getRequestTokenURL() {    	
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH);
	}

	public static String getCreateSessionURL() {    	
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.SESSION_API_PATH);
	}

	public static String getCreateTransactionURL() {    	
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CREATE_TRANSACTION_API_PATH);
	}

	public static String getCloseTransactionURL() {    	
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CLOSE_TRANSACTION_API_PATH);
	}
	
	public static String getCreateTransactionURLForGacha() {
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CREATE_TRANSACTION_API_PATH_FOR_GACHA);
	}
	
	public static String getCloseTransactionURLForGacha() {    	
		return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CLOSE_TRANSACTION_API_PATH_FOR_GACHA);
	}
	
	/**
	 * An index outside the array throws ArrayIndexOutOfBoundsException, a subclass of the declared
	 * exception.
	 */
	public static String getCustomButtonURL(int index) throws IndexOutOfBoundsException {
		return customButtonURLs[index];
	}
	
	public static String[] getInsideHosts() {
		// The array itself is returned, so callers share the instance held here.
		return insideHosts;
	}
}
