// Stand-in for Google's C2DM client library class com.google.android.c2dm.C2DMessaging (the
// retired Cloud to Device Messaging client, not on Maven Central). Only the members the app
// calls, written here from what the app needs: it sends the registration request to the push
// service.
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class C2DMessaging {

    private static final String TAG = "C2DMessaging";

    /** Action of the registration request handled by the push service. */
    static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";

    /** Package of the push service. */
    static final String GSF_PACKAGE = "com.google.android.gsf";

    private C2DMessaging() {
    }

    /**
     * Asks the push service to register this app for messages from the sender. The answer comes
     * back as a REGISTRATION broadcast, which the app's C2DMBaseReceiver service handles.
     */
    public static void register(Context context, String senderId) {
        final Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        registrationIntent.setPackage(GSF_PACKAGE);
        // Identifies this app to the push service.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
        Log.d(TAG, "registration requested for sender " + senderId);
    }
}
