// Stand-in for Google's C2DM client library class com.google.android.c2dm.C2DMBaseReceiver (the
// retired Cloud to Device Messaging client, not on Maven Central). Only the members the app
// calls, written here from what the app needs: a service that takes the push broadcasts passed
// on by C2DMBroadcastReceiver and calls onRegistered / onError / onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public abstract class C2DMBaseReceiver extends IntentService {

    private static final String TAG = "C2DMBaseReceiver";

    /** Answer of the push service to a registration request. */
    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

    /** A pushed message. */
    static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * @param senderId the sender this app registers for; also the name of the worker thread
     */
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    /**
     * Called when the push service gave this app a registration id; subclasses pass it on to
     * their server and call this.
     */
    public void onRegistered(Context context, String registrationId) throws IOException {
        Log.d(TAG, "registered: " + registrationId);
    }

    /**
     * Called for each pushed message; the message data are the intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called when registration failed, with the push service's error id.
     */
    public abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            final String error = intent.getStringExtra("error");
            if (error != null) {
                onError(context, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                Log.d(TAG, "unregistered");
            } else {
                try {
                    onRegistered(context, intent.getStringExtra("registration_id"));
                } catch (IOException e) {
                    Log.e(TAG, "registration id could not be passed on", e);
                }
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /**
     * Hands a push broadcast to the service of this package declared for the broadcast's action:
     * the app's C2DMBaseReceiver.
     */
    static void runIntentInService(Context context, Intent intent) {
        final Intent lookup = new Intent(intent.getAction());
        lookup.setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(lookup, 0);
        if (services.isEmpty()) {
            Log.e(TAG, "no service of " + context.getPackageName() + " handles " + intent.getAction());
            return;
        }
        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context.getPackageName(),
                services.get(0).serviceInfo.name));
        context.startService(serviceIntent);
    }
}
