package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * Base class whose callbacks do nothing, except that onResume and onPause call onResume2 and
 * onPause2; subclasses override only what they need.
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
        onResume2();
    }
    
    public void onResume2()
    {
    }
    
    public void onRestart()
    {
    }
    
    public void onPause()
    {
        onPause2();
    }
    
    public void onPause2()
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
