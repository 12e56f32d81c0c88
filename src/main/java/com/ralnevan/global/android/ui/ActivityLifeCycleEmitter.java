/*
 * Relays an Android activity's lifecycle callbacks to a list of ActivityLifeCycleListener objects.
 * Each emitter registers itself in a static map keyed by ComponentName when it is constructed, so
 * other code can find it later through the two static lookups instead of holding a reference. The
 * host activity calls the matching dispatch method from each of its own callbacks, and the emitter
 * forwards the call to every listener in the order they were added. Registration and lookup lock
 * on the class, while dispatch and listener changes lock on the instance.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class can communicate Activity life cycle events to listeners of class
 * ActivityLifeCycleListener.
 * 
 * A single instance of this class can be registered for an Activity (a.k.a.
 * the hostActivity) and produces life cycle events for it.
 */
@PublicAPI
public class ActivityLifeCycleEmitter
{
    /**
     * Shared by every emitter; guarded by the class lock that registerHostEmitter and both lookup
     * methods take.
     */
    private static Map<ComponentName, ActivityLifeCycleEmitter> emitters =
        new HashMap<ComponentName, ActivityLifeCycleEmitter>();
    
    /**
     * Copy-on-write means each dispatch loop runs over a snapshot, so a listener that adds or
     * removes listeners inside a callback changes only later dispatches, not the one in progress.
     */
    private List<ActivityLifeCycleListener>                     listeners =
        new CopyOnWriteArrayList<ActivityLifeCycleListener>();
    
    /*
     * One emitter should not be allowed to be assigned to an activity more than
     * once.
     */
    public ActivityLifeCycleEmitter(Activity hostActivity)
    {
        // The key is the component name, not the activity instance, so a second emitter built for
        // the same activity class replaces the first in the lookup map.
        registerHostEmitter(hostActivity.getComponentName(), this);
    }
    
    /**
     * Lets an emitter be registered from just a component name, before any Activity object of that
     * class exists.
     */
    public ActivityLifeCycleEmitter(ComponentName entryActivity)
    {
        registerHostEmitter(entryActivity, this);
    }
    
    /**
     * This is the only dispatch that passes the activity object through to listeners.
     */
    public synchronized void onCreate(Bundle savedInstanceState,
            final Activity activity)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onCreate(null, activity);
        }
    }
    
    public synchronized void onSaveInstanceState(Bundle outState)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onSaveInstanceState(null);
        }
    }
    
    public synchronized void onRestoreInstanceState(Bundle savedInstanceState)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onRestoreInstanceState(null);
        }
    }
    
    public void onPostCreate(Bundle savedInstanceState)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onPostCreate(null);
        }
    }
    
    public synchronized void onStart()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onStart();
        }
    }
    
    public synchronized void onResume()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onResume();
        }
    }
    
    public synchronized void onPostResume()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onPostResume();
        }
    }
    
    public synchronized void onRestart()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onRestart();
        }
    }
    
    public synchronized void onPause()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onPause();
        }
    }
    
    public synchronized void onStop()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onStop();
        }
    }
    
    public synchronized void onDestroy()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onDestroy();
        }
    }
    
    public synchronized void onUserLeaveHint()
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onUserLeaveHint();
        }
    }
    
    public synchronized void onNewIntent(Intent intent)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onNewIntent(intent);
        }
    }
    
    public synchronized void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        for (ActivityLifeCycleListener l : listeners)
        {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The list allows duplicates, so adding the same listener twice makes it receive each event
     * twice.
     */
    public synchronized void addListener(ActivityLifeCycleListener l)
    {
        Logger.info(
                ActivityLifeCycleEmitter.class.getSimpleName(),
                "Adding listener of class "
                    + l.getClass().getSimpleName());
        listeners.add(l);
    }
    
    public synchronized void removeListener(ActivityLifeCycleListener l)
    {
        Logger.info(
                ActivityLifeCycleEmitter.class.getSimpleName(),
                "Removing listener of class "
                    + l.getClass().getSimpleName());
        // Removes only the first entry equal to the listener; a listener added twice stays
        // registered once.
        listeners.remove(l);
    }
    
    private static synchronized void registerHostEmitter(
            ComponentName entryActivity, ActivityLifeCycleEmitter emitter)
    {
        // A duplicate is only logged; the put below still runs and replaces the earlier emitter.
        if (emitters.containsKey(entryActivity))
        {
            Logger.error(ActivityLifeCycleEmitter.class.getSimpleName(),
                    "Activity ("
                        + entryActivity.flattenToString()
                        + ") "
                        + "already registered as host activity. "
                        + "Use getEmitter instead!");
        }
        emitters.put(entryActivity, emitter);
    }
    
    /**
     * Returns null when no emitter has been registered for this activity's component name.
     */
    public static synchronized ActivityLifeCycleEmitter getEmitterForHostActivity(
            Activity hostActivity)
    {
        return emitters.get(hostActivity.getComponentName());
    }
    
    public static synchronized ActivityLifeCycleEmitter getEmitterForComponentName(
            ComponentName componentName)
    {
        return emitters.get(componentName);
    }
}
