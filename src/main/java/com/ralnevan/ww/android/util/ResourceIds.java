package com.ralnevan.ww.android.util;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceIds {

	private static Resources resources = null;
	
	private static String packageName = null;
	
	/**
	 * Resources and the package name come from the first context passed and are cached for the
	 * process. Later contexts only affect lookups if the cache is still empty. getIdentifier
	 * returns 0 when no resource of that name and type exists.
	 */
	private static final int getResourceId (Context context, String resourceName, String resourceType) {
		if (resources == null) {
			resources = context.getResources();
		}
		if (packageName == null) {
			packageName = context.getPackageName();
		}
		return resources.getIdentifier(resourceName, resourceType, packageName);
	}
	
	public static final int getStringId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "string");
	}
	
	public static final int getDrawableId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "drawable");
	}
	
	public static final int getViewId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "id");
	}


	/**
	 * Get the layout id for the passed in resource name.
	 * @return int - the id of the layout.
	 */
	public static final int getLayoutId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "layout");
	}
	
	/**
	 * Get the menu id for the passed in resource name.
	 * @return int - the id of the menu.
	 */
	public static final int getMenuId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "menu");
	}
	
	/**
	 * Get the style id for the passed in resource name.
	 * @return int - the id of the style.
	 */
	public static final int getStyleId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "style");
	}

	public static final int getColorId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "color");
	}

	public static final int getAnimId (Context context, String resourceName) {
		return getResourceId(context, resourceName, "anim");
	}
}
