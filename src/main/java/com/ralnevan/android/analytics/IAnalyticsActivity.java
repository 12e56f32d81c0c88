package com.ralnevan.android.analytics;

/**
 * Lets a host activity forward its lifecycle to analytics.
 */
public interface IAnalyticsActivity {

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();
}
