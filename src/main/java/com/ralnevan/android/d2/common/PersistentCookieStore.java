package com.ralnevan.android.d2.common;

import android.content.Context;

/**
 * The game server's cookies (the session cookie among them), kept in the app's shared
 * preferences. Every instance reads the same stored cookies, so the login client, the purchase
 * commands and the push registration all send the same session.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
