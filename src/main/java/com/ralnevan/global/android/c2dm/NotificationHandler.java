package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a received push message (the C2DM RECEIVE intent). C2DMBaseReceiver uses a
 * NotificationEmitter unless another handler is set through its __private.setHandler.
 */
public interface NotificationHandler
{
    /**
     * @param startTime when the receiver got the intent (System.currentTimeMillis()), so the
     *        handler can bound the time it spends on it.
     */
    void handleNotification(Context context, Intent intent, long startTime);
}
