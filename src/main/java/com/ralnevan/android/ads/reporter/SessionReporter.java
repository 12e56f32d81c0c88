package com.ralnevan.android.ads.reporter;

import android.content.Context;

/**
 * An advertiser that tracks usage sessions: started when the game starts, stopped when it ends.
 */
public interface SessionReporter {

    public void start(Context context);

    public void stop(Context context);
}
