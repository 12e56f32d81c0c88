/*
 * Relays each lifecycle callback of this activity, plus configuration changes, new intents and
 * activity results, to one ActivityLifeCycleListener, which runs the screen's logic while this
 * class only hosts it. Callbacks that bring the activity up call super first and then the
 * listener. Pause, stop, destroy and user-leave-hint call the listener first, so it runs before
 * the superclass handles the teardown.
 */
package com.ralnevan.global.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;

@PrivateAPI
public class ShardHostActivity extends RalnevanActivity {

    /**
     * No callback checks this field for null, so it must be set before this class's onCreate runs,
     * or the first callback throws a NullPointerException.
     */
    private ActivityLifeCycleListener lifeCycleListener;

    protected void setLifeCycleListener(ActivityLifeCycleListener listener) {
        lifeCycleListener = listener;
    }

    protected ActivityLifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands over this activity; this is the only callback that gives the listener its host.
        lifeCycleListener.onCreate(savedInstanceState, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lifeCycleListener.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifeCycleListener.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Super runs first, so the listener's entries go into a bundle that already holds the
        // platform's saved view state.
        lifeCycleListener.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifeCycleListener.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifeCycleListener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifeCycleListener.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifeCycleListener.onRestart();
    }

    @Override
    protected void onPause() {
        // The listener runs first, reversing the order used while the activity comes up.
        lifeCycleListener.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifeCycleListener.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifeCycleListener.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        lifeCycleListener.onUserLeaveHint();
        super.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifeCycleListener.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifeCycleListener.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifeCycleListener.onActivityResult(requestCode, resultCode, data);
    }
}
