/*
 * Session event listener that calls onLowMemory on each listener added through addStopListener,
 * walking a snapshot of the copy-on-write list.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.social.SocialAuth;

class StopListenersNotifier implements SocialAuth.SessionEventListener {
    @Override
    public void onEvent() {
        for (ActivityLifeCycleListener listener : Ralnevan.__private.stopListeners) {
            listener.onLowMemory();
        }
    }
}
