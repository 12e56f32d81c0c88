// Stand-in for Google's C2DM client library class com.google.android.c2dm.C2DMBaseReceiver (the
// retired Cloud to Device Messaging client, not on Maven Central). Only the members the app
// calls, written here from what the app needs: a service that takes the push broadcasts passed
// on by C2DMBroadcastReceiver and calls onRegistered / onError / onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public abstract class C2DMBaseReceiver extends IntentService {

    private static final String TAG = "C2DMBaseReceiver";

    /** Answer of the push service to a registration request. */
    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

    /** A pushed message. */
    static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    static final String EXTRA_REGISTRATION_ID = "registration_id";

    static final String EXTRA_UNREGISTERED = "unregistered";

    static final String EXTRA_ERROR = "error";

    /** Held from the broadcast until the service has handled it. */
    private static PowerManager.WakeLock wakeLock;

    private final String senderId;

    /**
     * @param senderId the sender this app registers for; also the name of the worker thread
     */
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
        this.senderId = senderId;
    }

    /**
     * Called when the push service gave this app a registration id. Keeps the id; subclasses
     * pass it on to their server and call this.
     */
    public void onRegistered(Context context, String registrationId) throws IOException {
        getPreferences(context).edit().putString(C2DMessaging.KEY_REGISTRATION_ID, registrationId).commit();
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
        try {
            final Context context = getApplicationContext();
            final String action = intent.getAction();
            if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
                handleRegistration(context, intent);
            } else if (C2DM_INTENT.equals(action)) {
                onMessage(context, intent);
            } else {
                Log.w(TAG, "unexpected intent " + action);
            }
        } finally {
            releaseWakeLock();
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        final String error = intent.getStringExtra(EXTRA_ERROR);
        final String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

        if (error != null) {
            Log.e(TAG, "registration for " + senderId + " failed: " + error);
            onError(context, error);
        } else if (unregistered != null) {
            Log.d(TAG, "unregistered from " + unregistered);
            getPreferences(context).edit().remove(C2DMessaging.KEY_REGISTRATION_ID).commit();
        } else if (registrationId != null) {
            try {
                onRegistered(context, registrationId);
            } catch (IOException e) {
                Log.e(TAG, "registration id could not be passed on", e);
            }
        } else {
            Log.w(TAG, "registration answer without an id or an error");
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(C2DMessaging.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Hands a push broadcast to this app's C2DMBaseReceiver service, the service of this package
     * declared for the broadcast's action, and keeps the device awake until it is handled.
     */
    static void runIntentInService(Context context, Intent intent) {
        final Intent lookup = new Intent(intent.getAction());
        lookup.setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(lookup, 0);
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "no service of " + context.getPackageName() + " handles " + intent.getAction());
            return;
        }

        synchronized (C2DMBaseReceiver.class) {
            if (wakeLock == null) {
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }
            wakeLock.acquire();
        }

        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context.getPackageName(),
                services.get(0).serviceInfo.name));
        if (context.startService(serviceIntent) == null) {
            Log.e(TAG, "service " + services.get(0).serviceInfo.name + " could not be started");
            releaseWakeLock();
        }
    }

    private static void releaseWakeLock() {
        synchronized (C2DMBaseReceiver.class) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
