/*
 * Starts C2DM registration for the given activity with a fixed sender id. C2DMReceiver asks
 * getSenderId for the same value, so registration and message receipt use one sender.
 */
package com.ralnevan.android.d2.c2dm;

import com.google.android.c2dm.C2DMessaging;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

public class C2DMController {

    public static final String PREF_C2DM_KEY = "d2_c2dm";

    public static final String PREF_C2DM_REG_KEY = "registrationId";

    private static final String PRODUCTION_SENDER_ID = "push-sender@mail.example";

    private WebGameFrameworkActivity activity;

    public C2DMController(WebGameFrameworkActivity activity) {
        this.activity = activity;
    }

    public void register() {
        C2DMessaging.register(activity, getSenderId());
    }

    /**
     * Static so the receiver's no-argument constructor can read the sender id without a controller
     * instance.
     */
    public static String getSenderId() {
        return PRODUCTION_SENDER_ID;
    }
}
