package com.ralnevan.android.ads.reporter;

import android.content.Context;

/**
 * Each ad reporter implements this; configure reads what its tracking calls rely on.
 */
public interface Advertiser {

    /**
     * Read the advertiser's configuration, and call its SDK's initialization routines here if it needs them.
     * @return False if the advertiser is not valid due to configuration failures.
     */
    public boolean configure(Context context);
}
