package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;

/**
 * Opened by a tapped remote notification when no activity of the app handles
 * com.ralnevan.android.action.RECEIVE_NOTIFICATION: starts the app's launch activity with the
 * notification's extras ("__ralnevan_intent" and the payload keys) and closes.
 */
public class NotificationActivity extends Activity
{
    private static final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null)
        {
            Logger.warn(TAG, "No launch activity in package " + getPackageName());
        }
        else
        {
            if (getIntent().getExtras() != null)
            {
                launchIntent.putExtras(getIntent().getExtras());
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }
        finish();
    }
}
