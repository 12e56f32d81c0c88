package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;

/**
 * Waits on the emitter of the app activity that a tapped remote notification opens. The
 * notification intent reaches that activity either as its starting intent (onCreate) or, since it
 * is SINGLE_TOP, as a new intent. Once the intent carrying the notification ("__ralnevan_intent")
 * has arrived the listener removes itself.
 */
public class EmitterListener extends ActivityLifeCycleListener
{
    private static final String TAG = "EmitterListener";

    private final ActivityLifeCycleEmitter emitter;

    public EmitterListener(ActivityLifeCycleEmitter emitter)
    {
        this.emitter = emitter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
        if (activity != null)
        {
            handleIntent(activity.getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        if (intent == null || !intent.hasExtra("__ralnevan_intent"))
        {
            return;
        }
        Bundle notification = intent.getBundleExtra("__ralnevan_intent");
        Logger.info(TAG, "Activity opened from a remote notification: "
            + (notification == null ? "(no extras)" : notification.keySet().toString()));
        emitter.removeListener(this);
    }
}
