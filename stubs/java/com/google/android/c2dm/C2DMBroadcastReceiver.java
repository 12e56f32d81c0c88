// Stand-in for Google's C2DM client library class com.google.android.c2dm.C2DMBroadcastReceiver
// (the retired Cloud to Device Messaging client, not on Maven Central), written here from what
// the app needs: the manifest receiver of the push broadcasts (REGISTRATION and RECEIVE) that
// passes each one to the app's C2DMBaseReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
    }
}
