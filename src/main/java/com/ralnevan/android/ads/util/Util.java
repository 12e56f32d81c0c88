package com.ralnevan.android.ads.util;

import android.content.Context;

/**
 * Helpers shared by the ad reporters.
 */
public final class Util {

    private Util() {
    }

    /**
     * Looks up a string resource of the app by its name, e.g. "_ad_FlurryAppId".
     *
     * @return the string, or null when the app has no such resource or it is empty
     */
    public static String getString(Context context, String resourceName) {
        final int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        final String value = context.getString(id);
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }
}
