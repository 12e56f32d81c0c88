/*
 * Session event listener that flushes queued analytics through the shared
 * EventReporterSessionFactory each time SocialAuth fires a session event.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.social.SocialAuth;

class EventReporterFlushListener implements SocialAuth.SessionEventListener {

    @Override
    public void onEvent() {
        // The factory is null until configure runs or setEventReporterSessionFactory sets it, and
        // then the event is only logged.
        if (Ralnevan.__private.eventReporterSessionFactory != null) {
            Ralnevan.__private.eventReporterSessionFactory.flush();
        } else {
            Logger.error("Ralnevan", "EventReporterSessionFactory is null");
        }
    }
}
