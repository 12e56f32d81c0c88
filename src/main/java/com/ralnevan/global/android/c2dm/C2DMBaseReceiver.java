/*
 * Receives C2DM broadcasts and splits them by action: a registration result is logged, and on
 * success its registration id is stored in the "com.google.android.c2dm" preferences and then sent
 * on by DeviceTokenRegistrar, while a pushed message is passed to the shared NotificationHandler.
 * The handler defaults to a NotificationEmitter the first time any receiver is constructed and can
 * be replaced through __private.setHandler. __private.getRegistrationId reads the stored id back,
 * so the id must be stored before the registrar is called.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver
{
    /**
     * Static, so every receiver instance and the __private helpers share one handler; replacing it
     * changes the handling of all later messages.
     */
    private static NotificationHandler handler = null;
    public C2DMBaseReceiver()
    {
        if (handler == null)
            handler = new NotificationEmitter();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Taken before any other work so the handler can tell how much of its time budget has
        // already been used.
        long startTime = System.currentTimeMillis();
        Logger.verbose("C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: " + intent.getExtras().size() + ")");
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if(error != null)
            {
                Logger.warn("C2DMBaseReceiver", "Error on registration: " + error);
            }
            else if (unregistered != null)
            {
                Logger.warn("C2DMBaseReceiver", "Error, unregistered: " + unregistered);
            }
            else
            {
                Logger.debug("C2DMBaseReceiver", "Received registration id:" + registrationId);

                SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();


                editor.putString("registration_id", registrationId);
                // commit writes synchronously, so the new id is already stored when
                // DeviceTokenRegistrar.register reads it back.
                editor.commit();


                Logger.debug("C2DMBaseReceiver", "C2DM Registration key set to: " + registrationId);

                // Register device token with Ralnevan server.
                DeviceTokenRegistrar.register(context);
            }
        }
        else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
          handler.handleNotification(context, intent, startTime);
        }
        // Result codes only apply to ordered broadcasts, so the result is set only when the
        // broadcast is one.
        if (isOrderedBroadcast())
        {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    @PrivateAPI
    public static class __private
    {
        public static void setHandler(NotificationHandler newHandler)
        {
            C2DMBaseReceiver.handler = newHandler;
        }

        public static String getRegistrationId(Context context)
        {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            // Returns "" when no id has been stored yet; DeviceTokenRegistrar treats that empty
            // string as nothing to register.
            return prefs.getString("registration_id", "");
        }
    }
}
