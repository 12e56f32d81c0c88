package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * Base class whose callbacks all do nothing; subclasses override only what they need.
 * ActivityLifeCycleEmitter has no dispatch method for onConfigurationChanged, onBackPressed or
 * onLowMemory.
 */
@PrivateAPI
public class ActivityLifeCycleListener
{
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }
    
    public void onPostCreate(Bundle savedInstanceState)
    {
    }
    
    public void onPostResume()
    {
    }
    
    public void onStart()
    {
    }
    
    public void onResume()
    {
    }
    
    public void onRestart()
    {
    }
    
    public void onPause()
    {
    }
    
    public void onStop()
    {
    }
    
    public void onDestroy()
    {
    }
    
    public void onUserLeaveHint()
    {
    }
    
    public void onNewIntent(Intent intent)
    {
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
    public void onBackPressed()
    {
    }
    
    public void onLowMemory()
    {
    }
}
