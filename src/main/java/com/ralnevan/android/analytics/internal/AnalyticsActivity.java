package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.global.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one activity of the host app for analytics. onStart reports "ActivityStart", onStop
 * reports "ActivityStop" with the time the activity was in the foreground; both carry the
 * activity name. Events go through the factory's default session, and pausing or stopping
 * flushes the recorded events.
 */
public class AnalyticsActivity implements IAnalyticsActivity {

    private static final String TAG = "AnalyticsActivity";

    private final String activityName;

    private final EventReporterSessionFactory factory;

    private boolean started = false;

    private boolean running = false;

    /** When the activity last came to the foreground. */
    private long runningSince;

    /** Foreground time since onStart, without the current run. */
    private long activeTime;

    public AnalyticsActivity(String activityName, EventReporterSessionFactory factory) {
        this.activityName = activityName;
        this.factory = factory;
    }

    @Override
    public synchronized void onStart() {
        if (!started) {
            started = true;
            activeTime = 0;
            report("ActivityStart", null);
        }
        resume();
    }

    @Override
    public synchronized void onResume() {
        resume();
    }

    @Override
    public synchronized void onPause() {
        pause();
        factory.flush();
    }

    /**
     * A second onStop without an onStart in between reports nothing.
     */
    @Override
    public synchronized void onStop() {
        pause();
        if (started) {
            started = false;
            report("ActivityStop", Long.valueOf(activeTime));
        }
        factory.flush();
    }

    private void resume() {
        if (!running) {
            running = true;
            runningSince = System.currentTimeMillis();
        }
    }

    private void pause() {
        if (running) {
            running = false;
            activeTime += System.currentTimeMillis() - runningSince;
        }
    }

    private void report(String eventId, Long duration) {
        final AnalyticsEvent event = new AnalyticsEvent(eventId);
        try {
            event.payload = new JSONObject().put("activity", activityName);
            if (duration != null) {
                event.payload.put("duration", duration.longValue());
            }
            factory.getDefaultSession().report(event);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build the " + eventId + " event", e);
        } catch (EventReportException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }
}
